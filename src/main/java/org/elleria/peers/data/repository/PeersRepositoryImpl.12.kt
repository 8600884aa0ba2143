package org.elleria.peers.data.repository

import kotlinx.coroutines.delay
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Reaction

// This file holds one part of the PeersRepositoryImpl class: the cache-aware
// reaction write and the retrying refresh routines for comments, reactions and users.
// Members used here but declared elsewhere in the class:
//   fun logCacheTest(tag: String, message: String)
//   suspend fun updateReactionsIncrementallyForPost(postId: String, remoteReactions: List<Reaction>)
//   suspend fun ensureUsersAreCached(userIds: List<String>): Result<Unit>
//   suspend fun updateCommentsIncrementally(remoteComments: List<Comment>)
//   suspend fun getCachedUser(userId: String): FirestoreUser?
class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {

    // Performance constants
    private val MAX_RETRY_ATTEMPTS: Int
    private val RETRY_DELAY_MS: Long

    // Cache-aware reaction operations
    override suspend fun addReactionToPostWithCache(postId: String, reaction: Reaction): Result<Reaction> {
        logCacheTest("ADD_REACTION", "Adding reaction to post: $postId with type: ${reaction.reaction}")

        return try {
            // Ensure reaction has proper username
            val reactionWithUsername = if (reaction.authorUsername.isBlank()) {
                logCacheTest("ADD_REACTION", "⚠️ Reaction username is blank, attempting to fetch from cache")
                val user = getCachedUser(reaction.uid)
                // A missing cached user or an empty name falls back to "User" rather than leaving
                // the username blank.
                val username = user?.userName?.takeIf { it.isNotEmpty() } ?: "User"
                reaction.copy(authorUsername = username)
            } else {
                reaction
            }

            // The returned Result is ignored, so failing to cache the author never blocks the
            // reaction write.
            ensureUsersAreCached(listOf(reactionWithUsername.uid))

            // Add to Firebase
            val result = firestoreService.addReaction(postId, reactionWithUsername)
            if (result.isSuccess) {
                val addedReaction = result.getOrThrow()
                // Save to local database
                database.reactionDao().insertReaction(ReactionEntity.fromReaction(addedReaction))
                logCacheTest("ADD_REACTION", "Reaction added to cache: ${addedReaction.id} with username: ${addedReaction.authorUsername}")
            } else {
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("ADD_REACTION", "Failed to add reaction: ${error.message}")
                }
            }

            // A Firestore failure is passed back to the caller unchanged, and nothing is cached.
            result
        } catch (e: Exception) {
            logCacheTest("ADD_REACTION", "Exception adding reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Background refresh with retry for comments
    private suspend fun refreshCommentsWithRetry(postId: String) {
        var attempt = 0
        // This makes at most MAX_RETRY_ATTEMPTS requests. A value of zero or less means no request
        // is made at all.
        while (attempt < MAX_RETRY_ATTEMPTS) {
            try {
                val result = firestoreService.getPostComments(postId)
                if (result.isSuccess) {
                    val remoteComments = result.getOrThrow()
                    updateCommentsIncrementally(remoteComments)
                    // Returning here skips the backoff. If every attempt fails, the loop ends
                    // without telling the caller.
                    return // Success, exit retry loop
                }
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("COMMENTS_REFRESH", "Attempt ${attempt + 1} failed: ${error.message}")
                }
            } catch (e: Exception) {
                logCacheTest("COMMENTS_REFRESH", "Exception in attempt ${attempt + 1}: ${e.message}")
            }
            attempt++
            if (attempt < MAX_RETRY_ATTEMPTS) {
                // Backoff grows linearly with the number of failed attempts. With RETRY_DELAY_MS =
                // 500 and MAX_RETRY_ATTEMPTS = 3, the waits are 500 ms and then 1000 ms, with no
                // wait after the last attempt.
                delay(RETRY_DELAY_MS * attempt) // Linear backoff
            }
        }
        // Silently fail after max retries
    }

    // Background refresh with retry for reactions
    private suspend fun refreshReactionsWithRetry(postId: String) {
        var attempt = 0
        while (attempt < MAX_RETRY_ATTEMPTS) {
            try {
                val result = firestoreService.getPostReactions(postId)
                if (result.isSuccess) {
                    val remoteReactions = result.getOrThrow()
                    logCacheTest("REACTIONS_REFRESH", "Retrieved ${remoteReactions.size} reactions for post: $postId from Firebase")
                    updateReactionsIncrementallyForPost(postId, remoteReactions)
                    return // Success, exit retry loop
                }
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("REACTIONS_REFRESH", "Attempt ${attempt + 1} failed: ${error.message}")
                }
            } catch (e: Exception) {
                logCacheTest("REACTIONS_REFRESH", "Exception in attempt ${attempt + 1}: ${e.message}")
            }
            attempt++
            if (attempt < MAX_RETRY_ATTEMPTS) {
                // Same linear backoff as for comments, so the final failed attempt returns without
                // waiting.
                delay(RETRY_DELAY_MS * attempt) // Linear backoff
            }
        }
        // Silently fail after max retries
    }

    // Background user refresh
    private suspend fun refreshUserWithRetry(userId: String) {
        // This makes a single attempt with no retry. Failures are only logged.
        try {
            val result = firestoreService.getUserById(userId)
            if (result.isSuccess) {
                val user = result.getOrThrow()
                // A null user leaves the cache untouched.
                if (user != null) {
                    database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                    logCacheTest("USER_REFRESH", "User cached: ${user.userName}")
                }
            }
        } catch (e: Exception) {
            logCacheTest("USER_REFRESH", "Error refreshing user $userId: ${e.message}")
        }
    }
}
