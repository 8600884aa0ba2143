package org.elleria.peers.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.Reaction

class PeersRepositoryImpl : PeersRepository {
    private val database: PeersDatabase = PeersDatabase.getDatabase()
    private val coroutineScope = CoroutineScope(SupervisorJob())

    override suspend fun getPostWithDetails(postId: String): Flow<PostDetailData?> {
        logCacheTest("POST_DETAIL", "Getting post with details: $postId")

        // Refresh runs in the background and is not awaited, so cached rows come back at once and
        // the flow re-emits when the refresh writes. SupervisorJob keeps one failed refresh from
        // cancelling the others in this scope.
        coroutineScope.launch {
            refreshPostDetailsWithRetry(postId)
        }

        // combine waits until all three queries have emitted once, then rebuilds on any change to
        // any of them.
        return combine(
            database.postDao().getPostById(postId),
            database.commentDao().getCommentsForPost(postId),
            database.reactionDao().getReactionsForPost(postId)
        ) { postEntity, commentEntities, reactionEntities ->
            if (postEntity == null) {
                logCacheTest("POST_DETAIL", "Post not found in cache: $postId")
                // Cached comments and reactions are ignored until the post row itself exists.
                return@combine null
            }

            val post = postEntity.toPost()
            val comments = commentEntities.map { it.toComment() }
            val reactions = reactionEntities.map { it.toReaction() }

            val authorIds = comments.map { it.authorId }.distinct()
            logCacheTest("POST_DETAIL", "Getting usernames for ${authorIds.size} comment authors")

            // Skips the user lookup when there are no comments.
            val commentAuthors = if (authorIds.isEmpty()) {
                emptyMap()
            } else {
                getUsersByIdsSuspend(authorIds)
            }
            // An empty user name shows as "User".
            val commentUsernames = commentAuthors.mapValues { it.value.userName.ifEmpty { "User" } }

            logCacheTest("POST_DETAIL", "Returning post details: ${comments.size} comments, ${reactions.size} reactions, ${commentAuthors.size} authors")

            PostDetailData(
                post = post,
                comments = comments,
                reactions = reactions,
                commentAuthors = commentAuthors,
                commentUsernames = commentUsernames
            )
        }.distinctUntilChanged { old, new ->
            if (old == null || new == null) return@distinctUntilChanged false

            val commentsEqual = old.comments.size == new.comments.size &&
                    old.comments.map { it.id } == new.comments.map { it.id }
            val usernamesEqual = old.commentUsernames.size == new.commentUsernames.size &&
                    old.commentUsernames == new.commentUsernames
            val reactionsEqual = old.reactions.size == new.reactions.size &&
                    old.reactions.map { "${it.id}-${it.uid}-${it.reaction}" } == new.reactions.map { "${it.id}-${it.uid}-${it.reaction}" }
            val unchanged = commentsEqual && usernamesEqual && reactionsEqual

            if (!unchanged) {
                logCacheTest("POST_DETAIL", "Data changed - emitting new data")
                logCacheTest("POST_DETAIL", "Comments unchanged: $commentsEqual")
                logCacheTest("POST_DETAIL", "Usernames unchanged: $usernamesEqual")
                logCacheTest("POST_DETAIL", "Reactions unchanged: $reactionsEqual")
                logCacheTest("POST_DETAIL", "Old reactions: ${old.reactions.map { r -> "${r.uid}:${r.reaction}" }}")
                logCacheTest("POST_DETAIL", "New reactions: ${new.reactions.map { r -> "${r.uid}:${r.reaction}" }}")
            }
            unchanged
        }.onEach { data ->
            if (data != null) {
                logCacheTest("POST_DETAIL", "Flow emitting: ${data.comments.size} comments, ${data.reactions.size} reactions with ${data.commentUsernames.size} usernames")
                data.reactions.forEach { reaction ->
                    logCacheTest("POST_DETAIL", "Reaction: user ${reaction.uid} -> type ${reaction.reaction}")
                }
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Incremental update for reactions - only updates what changed
     */
    private suspend fun updateReactionsIncrementally(remoteReactions: List<Reaction>) = withContext(Dispatchers.IO) {
        try {
            logCacheTest("REACTIONS_UPDATE", "Starting incremental reactions update with ${remoteReactions.size} remote reactions")

            if (remoteReactions.isEmpty()) {
                logCacheTest("REACTIONS_UPDATE", "Remote reactions is empty - checking if we need to clear local reactions")
                // The post id is taken from the reactions, so an empty list cannot be matched to a post
                logCacheTest("REACTIONS_UPDATE", "⚠️ Cannot determine postId from empty reactions - method needs postId parameter")
                // An empty remote list leaves the local reactions untouched.
                return@withContext
            }

            // Every reaction in the list is assumed to belong to the first one's post.
            val postId = remoteReactions.first().postId
            logCacheTest("REACTIONS_UPDATE", "Processing reactions for post: $postId")

            val localReactions = database.reactionDao().getReactionsForPostSuspend(postId)
            val localReactionMap = localReactions.associateBy { it.id }

            logCacheTest("REACTIONS_UPDATE", "Found ${localReactions.size} cached reactions for post: $postId")

            val reactionsToInsert = mutableListOf<ReactionEntity>()
            val reactionsToDelete = mutableListOf<String>()

            remoteReactions.forEach { remoteReaction ->
                val existingReaction = localReactionMap[remoteReaction.id]

                when {
                    existingReaction == null -> {
                        reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction))
                        logCacheTest("REACTIONS_UPDATE", "NEW REACTION: ${remoteReaction.id} (type: ${remoteReaction.reaction})")
                    }
                    // Only a changed type or author username causes a rewrite. Other field
                    // differences are left as they are.
                    existingReaction.reaction != remoteReaction.reaction ||
                            existingReaction.authorUsername != remoteReaction.authorUsername -> {
                        reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction))
                        logCacheTest("REACTIONS_UPDATE", "MODIFIED REACTION: ${remoteReaction.id}")
                    }
                }
            }

            val remoteReactionIds = remoteReactions.map { it.id }.toSet()
            // Local reactions missing from the remote list are removed.
            localReactions.forEach { localReaction ->
                if (localReaction.id !in remoteReactionIds) {
                    reactionsToDelete.add(localReaction.id)
                    logCacheTest("REACTIONS_UPDATE", "DELETED REACTION: ${localReaction.id} (type: ${localReaction.reaction})")
                }
            }

            logCacheTest("REACTIONS_UPDATE", "Will insert: ${reactionsToInsert.size}, delete: ${reactionsToDelete.size}")

            // Inserts and deletes commit together, so observers never see a half-applied update.
            database.runInTransaction {
                if (reactionsToInsert.isNotEmpty()) {
                    database.reactionDao().insertReactions(reactionsToInsert)
                }
                if (reactionsToDelete.isNotEmpty()) {
                    database.reactionDao().deleteReactionsByIds(reactionsToDelete)
                }
            }

            if (reactionsToInsert.isNotEmpty() || reactionsToDelete.isNotEmpty()) {
                logCacheTest("REACTIONS_UPDATE", "✅ Database transaction completed - Flow should emit updated data")
            } else {
                logCacheTest("REACTIONS_UPDATE", "🚫 NO CHANGES - Database not updated")
            }

        } catch (e: Exception) {
            // Failures are only logged. The caller gets no error and the cache keeps its previous
            // state.
            logCacheTest("REACTIONS_UPDATE", "❌ Error: ${e.message}")
        }
    }

}
