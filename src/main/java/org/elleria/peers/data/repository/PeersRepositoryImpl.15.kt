package org.elleria.peers.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
    private val coroutineScope: CoroutineScope
) : PeersRepository {

    // Incremental comment updates
    private suspend fun updateCommentsIncrementally(remoteComments: List<Comment>) {
        withContext(Dispatchers.IO) {
            applyCommentUpdates(remoteComments)
        }
    }

    // Refresh post details with retry mechanism
    private suspend fun refreshPostDetailsWithRetry(postId: String) {
        var attempts = 0

        // Up to MAX_RETRY_ATTEMPTS tries; only a thrown exception counts as a failed attempt.
        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                _isRefreshingPosts.value = true
                _refreshError.value = null

                logCacheTest("POST_DETAIL_REFRESH", "Starting refresh attempt ${attempts + 1} for post: $postId")

                // Fetch latest post data
                val postResult = firestoreService.getPostById(postId)
                // A failed post fetch comes back as a Result and does not throw, so the cached
                // post is left as is and the refresh goes on to comments.
                val post = postResult.getOrNull()

                if (post != null) {
                    // Update post in cache with fresh data
                    val postEntity = PostEntity.fromPost(post)
                    database.postDao().insertPost(postEntity)
                }

                // Fetch latest comments for the post and pre-cache their authors
                val commentsResult = firestoreService.getPostComments(postId)
                // Authors are cached before the comments are written, so comments read back from
                // the cache can find their authors.
                commentsResult.onSuccess { remoteComments ->
                    // Pre-cache all comment authors to ensure they're available
                    val commentAuthorIds = remoteComments.map { it.authorId }.distinct()
                    // Skips the author lookup when the post has no comments.
                    if (commentAuthorIds.isNotEmpty()) {
                        logCacheTest("POST_DETAIL_REFRESH", "Pre-caching ${commentAuthorIds.size} comment authors")
                        ensureUsersAreCached(commentAuthorIds)
                    }

                    updateCommentsIncrementally(remoteComments)
                }

                // Fetch latest reactions for the post
                val reactionsResult = firestoreService.getPostReactions(postId)
                reactionsResult.onSuccess { remoteReactions ->
                    logCacheTest("POST_DETAIL_REFRESH", "Updating ${remoteReactions.size} reactions for post: $postId")

                    // Update reactions incrementally
                    updateReactionsIncrementallyForPost(postId, remoteReactions)
                }

                logCacheTest("POST_DETAIL_REFRESH", "Post details refresh completed successfully")
                return // Exit on success

            } catch (e: Exception) {
                attempts++
                logCacheTest("POST_DETAIL_REFRESH", "Attempt $attempts failed: ${e.message}")

                // Earlier failures are only logged; the error is exposed once the last attempt
                // fails.
                if (attempts == MAX_RETRY_ATTEMPTS) {
                    _refreshError.value = "Failed to refresh post details: ${e.message}"
                }

                if (attempts < MAX_RETRY_ATTEMPTS) {
                    // Linear backoff with no wait after the final attempt: with three attempts it
                    // waits RETRY_DELAY_MS, then 2 × RETRY_DELAY_MS.
                    kotlinx.coroutines.delay(RETRY_DELAY_MS * attempts)
                }
            }
        }

        _isRefreshingPosts.value = false
    }

    /**
     * Emits the newest post createdAt or updatedAt, or comment or reaction createdAt, across the
     * connection's posts, and 0 when the connection or its posts are absent.
     */
    override suspend fun getConnectionLastActivity(connectionId: String): Flow<Long> {
        logCacheTest("LAST_ACTIVITY", "Getting last activity for connection: $connectionId")

        // Start background refresh to get latest data from remote
        coroutineScope.launch {
            // Runs in the injected scope on every call, independent of whether the returned flow
            // is collected.
            refreshConnectionLastActivityWithRetry(connectionId)
        }

        // Combine multiple data sources to get the most up-to-date last activity
        return combine(
            database.connectionDao().getConnectionById(connectionId),
            database.postDao().getAllPosts(),
            database.commentDao().getCommentsForPost(""),
            database.reactionDao().getReactionsForPost("")
        ) { connectionEntity, allPosts, allComments, allReactions ->

            if (connectionEntity == null) {
                logCacheTest("LAST_ACTIVITY", "Connection not found: $connectionId")
                return@combine 0L
            }

            val connection = connectionEntity.toConnectionWithCommentsAndReactions()

            // Get all post IDs that belong to this connection
            val connectionPostIds = connection.postsUser1 + connection.postsUser2

            if (connectionPostIds.isEmpty()) {
                logCacheTest("LAST_ACTIVITY", "No posts in connection: $connectionId")
                return@combine 0L
            }

            // Starting at 0 means a connection whose posts are not cached yet reports 0.
            var latestActivity = 0L

            // Check latest post timestamp for this connection
            val connectionPosts = allPosts.filter { post ->
                connectionPostIds.contains(post.id)
            }

            connectionPosts.forEach { post ->
                if (post.createdAt > latestActivity) {
                    latestActivity = post.createdAt
                }
                if (post.updatedAt > latestActivity) {
                    latestActivity = post.updatedAt
                }
            }

            // Check latest comment timestamp for posts in this connection
            runBlocking {
                // Takes one snapshot per post ID through first(), so comment and reaction changes
                // show up only when one of the combined sources emits.
                connectionPostIds.forEach { postId ->
                    getCommentsForPost(postId).first().forEach { comment ->
                        if (comment.createdAt > latestActivity) {
                            latestActivity = comment.createdAt
                        }
                    }
                }
            }

            // Check latest reaction timestamp for posts in this connection
            runBlocking {
                connectionPostIds.forEach { postId ->
                    getReactionsForPost(postId).first().forEach { reaction ->
                        if (reaction.createdAt > latestActivity) {
                            latestActivity = reaction.createdAt
                        }
                    }
                }
            }

            logCacheTest("LAST_ACTIVITY", "Latest activity timestamp: $latestActivity")
            latestActivity

        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    // Background refresh is left to the existing refresh methods
    private suspend fun refreshConnectionLastActivityWithRetry(connectionId: String) {
        // Does nothing beyond logging.
        logCacheTest("LAST_ACTIVITY_REFRESH", "Background refresh handled by existing methods")
    }

}
