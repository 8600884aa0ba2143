package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Post

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {

    private val TAG = "DEBUG_PeersRepositoryImpl"
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private val _isRefreshingUser = MutableStateFlow(false)
    private val _isRefreshingConnections = MutableStateFlow(false)
    private val _isRefreshingPosts = MutableStateFlow(false)
    private val _refreshError = MutableStateFlow<String?>(null)

    override val isRefreshingUser: Flow<Boolean> = _isRefreshingUser
    override val isRefreshingConnections: Flow<Boolean> = _isRefreshingConnections
    override val isRefreshingPosts: Flow<Boolean> = _isRefreshingPosts
    override val refreshError: Flow<String?> = _refreshError

    private val MAX_RETRY_ATTEMPTS = 3
    private val RETRY_DELAY_MS = 1000L


    private fun logCacheTest(operation: String, message: String) {
        Log.d("CACHE_TEST_$operation", message)
        val logMessage = "CACHE_TEST_$operation: $message"
        println(logMessage)
    }

    override fun getUserPosts(userId: String): Flow<List<Post>> {
        logCacheTest("POSTS", "getUserPosts called for user: $userId")
        
        // Start refresh in background
        coroutineScope.launch {
            // Every call starts its own refresh on the repository's IO scope, which is not tied to
            // the collector, so the fetch continues even if the returned flow is never collected.
            refreshUserPostsWithRetry(userId)
        }

        // Return database flow with proper caching and update detection
        return database.postDao().getUserPosts(userId)
            .onEach { posts ->
                logCacheTest("POSTS", "Database Flow emitted ${posts.size} posts")
            }
            .map { entities ->
                entities.map { it.toPost() }
            }
            .distinctUntilChanged { old, new ->
                val isIdentical = old.size == new.size && old.zip(new).all { (oldPost, newPost) ->
                    oldPost.id == newPost.id && oldPost.updatedAt == newPost.updatedAt
                }
                logCacheTest("POSTS", "Checking if identical: $isIdentical (old: ${old.size}, new: ${new.size})")
                isIdentical
            }
            .onEach { posts ->
                logCacheTest("POSTS", "Final Flow emitting ${posts.size} posts to ViewModel")
            }
            .flowOn(Dispatchers.IO)
    }

    private suspend fun refreshUserPostsWithRetry(userId: String) {
        var currentAttempt = 0
        while (currentAttempt < MAX_RETRY_ATTEMPTS) {
            try {
                _isRefreshingPosts.value = true
                _refreshError.value = null
                println("CACHE_TEST_REFRESH: Starting refresh attempt ${currentAttempt + 1}")

                val remotePostsResult = firestoreService.getUserPosts(userId)
                // A result whose value and exception are both null falls through to the retry
                // without recording an error.
                remotePostsResult.getOrNull()?.let { remotePosts ->
                    // Update database with the fetched posts
                    updatePostsIncrementally(remotePosts)
                    println("CACHE_TEST_REFRESH: Refresh completed successfully")
                    return // Success, exit loop
                } ?: run {
                    // Handle error for this attempt
                    val error = remotePostsResult.exceptionOrNull()
                    if (error != null) {
                        println("CACHE_TEST_REFRESH: Attempt ${currentAttempt + 1} failed: ${error.message}")
                        // The error is published only after the last attempt, so earlier failures
                        // that later succeed never surface. It is cleared at the start of each
                        // attempt.
                        if (currentAttempt == MAX_RETRY_ATTEMPTS - 1) {
                            _refreshError.value = "Failed to refresh posts: ${error.message}"
                        }
                    }
                }
            } catch (e: Exception) {
                println("CACHE_TEST_REFRESH: Exception in refresh attempt ${currentAttempt + 1}: ${e.message}")
                if (currentAttempt == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Error refreshing posts: ${e.message}"
                }
            }
            currentAttempt++
            if (currentAttempt < MAX_RETRY_ATTEMPTS) {
                // Wait before retrying, with a linearly increasing delay
                delay(RETRY_DELAY_MS * currentAttempt)
            }
        }
        _isRefreshingPosts.value = false
        println("CACHE_TEST_REFRESH: Refresh process completed, loading state reset")
    }

    private suspend fun updatePostsIncrementally(remotePosts: List<Post>) {
        logCacheTest("INCREMENTAL", "Starting incremental update with ${remotePosts.size} remote posts")
        withContext(Dispatchers.IO) {

            // get posts already in database
            val cachedUserPosts = this@PeersRepositoryImpl.database.postDao().getUserPostsSync(remotePosts.firstOrNull()?.userId ?: "")
            logCacheTest("INCREMENTAL", "Found ${cachedUserPosts.size} cached posts in database")

            // figuring out differences
            val postsToUpdate = mutableListOf<Post>()
            val postsToUpdateById = mutableMapOf<String, Post>()

            remotePosts.forEach { remotePost ->
                val cachedPost = cachedUserPosts.find { it.id == remotePost.id }
                if (cachedPost == null) {
                    // New post - add it
                    postsToUpdate.add(remotePost)
                    postsToUpdateById[remotePost.id] = remotePost
                    logCacheTest("INCREMENTAL", "New post found: ${remotePost.id}")
                } else if (hasPostChanged(cachedPost, remotePost)) {
                    // Post exists but has changed - update it
                    postsToUpdate.add(remotePost)
                    postsToUpdateById[remotePost.id] = remotePost
                    logCacheTest("INCREMENTAL", "Updated post found: ${remotePost.id} (old updatedAt: ${cachedPost.updatedAt}, new updatedAt: ${remotePost.updatedAt})")
                } else {
                    // Post exists and hasn't changed - keep cached version but mark as updated
                    val updatedPost = cachedPost.copy(
                        lastFetched = System.currentTimeMillis()
                    )
                    postsToUpdate.add(updatedPost)
                    postsToUpdateById[remotePost.id] = updatedPost
                    logCacheTest("INCREMENTAL", "Unchanged post: ${remotePost.id} (updatedAt: ${remotePost.updatedAt})")
                }
            }

            // The two counts differ only when the remote list repeats an id.
            logCacheTest("INCREMENTAL", "Found ${postsToUpdate.size} posts to update (${postsToUpdateById.size} unique)")

            // update database incrementally
            if (postsToUpdate.isNotEmpty()) {
                logCacheTest("INCREMENTAL", "Deleting old posts and inserting new ones")
                
                // First, delete posts that are no longer present in remote data
                val remotePostIds = remotePosts.map { it.id }
                // Deletion runs before the insert. Every id being inserted is in remotePostIds, so
                // the delete cannot remove a freshly written post.
                this@PeersRepositoryImpl.database.postDao().deletePostsNotInRemoteData(remotePostIds)
                
                // Then insert/update the posts
                this@PeersRepositoryImpl.database.postDao().insertPosts(postsToUpdate)
                
                // Verify the update
                val finalCount = this@PeersRepositoryImpl.database.postDao().getUserPostsSync(remotePosts.firstOrNull()?.userId ?: "").size
                logCacheTest("INCREMENTAL", "After update, database now contains $finalCount posts")
            }
        }
    }

    /**
     * Only these three fields count as a change. A difference in any other field keeps the cached
     * version.
     */
    private fun hasPostChanged(cachedPost: Post, remotePost: Post): Boolean {
        // Compare relevant fields to determine if post has changed
        return cachedPost.updatedAt != remotePost.updatedAt ||
                cachedPost.storageUrl != remotePost.storageUrl ||
                cachedPost.sharedWith != remotePost.sharedWith
    }

}
