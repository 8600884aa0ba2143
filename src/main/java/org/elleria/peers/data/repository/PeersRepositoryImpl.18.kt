package org.elleria.peers.data.repository

import android.content.Context
import android.util.Log
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.models.FirestoreUser

/**
 * Implementation of the PeersRepository
 */
class PeersRepositoryImpl(private val context: Context) : PeersRepository {
    private val TAG = "PeersRepositoryImpl"

    // Database access
    private val database = PeersDatabase.getDatabase(context)

    /**
     * Row counts per table, or an empty map if any count fails
     */
    private suspend fun getDatabaseStats(): Map<String, Int> {
        return try {
            // The six counts run one after another outside a transaction, so they can reflect
            // different moments if rows change in between.
            val userCount = database.userDao().getUserCount()
            val postCount = database.postDao().getPostCount()
            val connectionCount = database.connectionDao().getConnectionCount()
            val commentCount = database.commentDao().getCommentCount()
            val reactionCount = database.reactionDao().getReactionCount()
            val usernameCount = database.usernameDao().getUsernameCount()

            mapOf(
                "users" to userCount,
                "posts" to postCount,
                "connections" to connectionCount,
                "comments" to commentCount,
                "reactions" to reactionCount,
                "usernames" to usernameCount
            )
        } catch (e: Exception) {
            println("DEBUG_CLEAR_DB: Error getting database stats: ${e.message}")
            // A single failed count discards the others, so callers get either all six keys or
            // none.
            emptyMap()
        }
    }

    /**
     * Get cached user directly from local database
     */
    override suspend fun getCachedUser(userId: String): FirestoreUser? {
        return try {
            val userEntity = database.userDao().getUserByIdSuspend(userId)
            userEntity?.toFirestoreUser()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting cached user: ${e.message}")
            // Null means either no matching row or a failed lookup, so callers cannot tell a cache
            // miss from an error.
            null
        }
    }
}
