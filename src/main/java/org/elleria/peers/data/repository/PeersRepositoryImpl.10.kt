package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.datetime.Clock
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Reaction

class PeersRepositoryImpl(
    private val firestoreService: FirebaseFirestoreService,
    // Database instance for local caching
    private val database: PeersDatabase
) : PeersRepository {

    // Add a log tag for easier debugging
    private val TAG = "PeersRepositoryImpl"

    override suspend fun addOrUpdateReactionToPost(postId: String, userId: String, reaction: Int): String? {
        Log.d(TAG, "Adding/updating reaction to post: $postId, reaction type: $reaction")

        try {
            // Check if user already has this exact reaction type
            val existingReactions = database.reactionDao().getReactionsForPostSuspend(postId)
                .firstOrNull { it.uid == userId && it.reaction == reaction }

            // Only the same user with the same reaction type counts as a match, so picking a
            // different type adds a second reaction instead of replacing the first.
            if (existingReactions != null) {
                // User already has this exact reaction type - remove it (toggle off)
                println("DEBUG_REACTION: User already has reaction type $reaction, removing it")

                // Remove from local database
                database.reactionDao().deleteReaction(existingReactions.id)

                // Remove from Firebase
                val removeResult = firestoreService.deleteReaction(postId, existingReactions.id)
                // The local row is already deleted at this point, so a failed Firebase delete is
                // only logged and the removal still reports null.
                removeResult.fold(
                    onSuccess = {
                        println("DEBUG_REACTION: Successfully removed reaction type $reaction")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Error removing reaction from Firebase: ${error.message}", error)
                    }
                )

                // Null is also returned on the failure paths below, so callers cannot tell a
                // removal from an error by the result alone.
                return null // Return null to indicate removal
            } else {
                // User doesn't have this reaction type - add it
                println("DEBUG_REACTION: Adding new reaction type: $reaction")

                // Get user details
                val user = getCachedUser(userId)
                // Falls back to "User" when the user is not cached or has an empty name.
                val displayName = user?.userName?.takeIf { it.isNotEmpty() } ?: "User"

                // Add the new reaction
                val reactionToAdd = Reaction(
                    id = "",
                    postID = postId,
                    userID = userId,
                    displayName = displayName,
                    reaction = reaction,
                    timestamp = Clock.System.now().toEpochMilliseconds()
                )

                // The reaction is sent with an empty id; only the returned reaction carries the id
                // that is cached locally.
                val addResult = firestoreService.addReaction(postId, reactionToAdd)
                // fold is inline, so the returns inside its lambdas leave
                // addOrUpdateReactionToPost itself.
                addResult.fold(
                    onSuccess = { addedReaction ->
                        // Cache locally with the returned ID
                        val reactionEntity = ReactionEntity.fromReaction(addedReaction)
                        database.reactionDao().insertReaction(reactionEntity)

                        println("DEBUG_REACTION: Successfully added new reaction type: $reaction with username: $displayName")
                        return addedReaction.id
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Error adding reaction: ${error.message}", error)
                        return null
                    }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adding/updating reaction: ${e.message}", e)
            return null
        }
    }

    /**
     * Reads only the local cache, and any database error yields an empty list.
     */
    override suspend fun getUserReactionsForPost(postId: String, userId: String): List<Reaction> {
        return try {
            database.reactionDao().getReactionsForPostSuspend(postId)
                .filter { it.uid == userId }
                .map { it.toReaction() }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting user reactions: ${e.message}", e)
            emptyList()
        }
    }

    override suspend fun removeReactionFromPost(reactionId: String): Boolean {
        // No-op: always reports that nothing was removed
        return false
    }

    /**
     * Unlike the toggle path, Firebase is deleted first and the local row goes only after it
     * succeeds.
     */
    override suspend fun removeReactionFromPost(postId: String, userId: String, reactionType: Int): Result<Boolean> {
        logCacheTest("REMOVE_REACTION", "Removing reaction type $reactionType from post: $postId by user: $userId")

        return try {
            // Get all reactions for this post from local DB
            val localReactions = database.reactionDao().getReactionsForPostSuspend(postId)

            // Find the specific reaction to remove - match both user and reaction type
            val reactionToRemove = localReactions.find {
                it.uid == userId && it.reaction == reactionType
            }

            if (reactionToRemove == null) {
                logCacheTest("REMOVE_REACTION", "No reaction of type $reactionType found to remove")
                // Nothing to remove still counts as success, so repeated calls are harmless.
                return Result.success(true)
            }

            logCacheTest("REMOVE_REACTION", "Found reaction to remove: ${reactionToRemove.id} with type: ${reactionToRemove.reaction}")

            // Remove from Firebase first
            val firebaseResult = firestoreService.deleteReaction(postId, reactionToRemove.id)

            // getOrThrow cannot throw here because isSuccess was checked first; a false result
            // keeps the local row.
            if (firebaseResult.isSuccess && firebaseResult.getOrThrow()) {
                // Remove from local DB only if Firebase removal succeeded
                database.reactionDao().deleteReaction(reactionToRemove.id)
                logCacheTest("REMOVE_REACTION", "Reaction type $reactionType removed successfully")
            } else if (firebaseResult.isFailure) {
                logCacheTest("REMOVE_REACTION", "Failed to remove reaction from Firebase: ${firebaseResult.exceptionOrNull()?.message}")
            } else {
                logCacheTest("REMOVE_REACTION", "Firebase returned false for reaction deletion")
            }

            firebaseResult
        } catch (e: Exception) {
            logCacheTest("REMOVE_REACTION", "Exception removing reaction: ${e.message}")
            Result.failure(e)
        }
    }

}
