package org.elleria.peers.data.repository

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Reaction

/**
 * Local-first repository: each observe call returns the cached table as a Flow and starts a
 * network refresh in the injected scope, so refreshes outlive the caller's collection.
 */
class PeersRepositoryImpl(
    internal val database: PeersDatabase,
    private val coroutineScope: CoroutineScope
) : PeersRepository {

    private suspend fun findConnectionsContainingPost(postId: String): List<Connection> {
        return try {
            // No signed-in user, or one without a uid, gives an empty list rather than an error.
            val currentUser = Firebase.auth.currentUser ?: return emptyList()
            val userId = currentUser.uid ?: return emptyList()

            // Get all connections for current user
            val connectionDao = database.connectionDao()
            val entities = connectionDao.getUserConnectionsSuspend(userId)
            val allConnections = entities.map { it.toConnectionWithCommentsAndReactions() }
            
            // Filter connections that contain the post
            allConnections.filter { connection ->
                connection.postsUser1.contains(postId) || connection.postsUser2.contains(postId)
            }
        } catch (e: Exception) {
            // Any failure is logged and reads as "no connections", the same as a post found
            // nowhere.
            logCacheTest("FIND_CONNECTIONS", "Error finding connections for post $postId: ${e.message}")
            emptyList()
        }
    }

    override fun observePostComments(postId: String): Flow<List<Comment>> {
        logCacheTest("COMMENTS", "Observing comments for post: $postId")
        
        // Start background refresh
        coroutineScope.launch {
            refreshCommentsWithRetry(postId)
        }
        
        // Return cached comments flow
        return database.commentDao().getCommentsForPost(postId)
            .map { commentEntities ->
                commentEntities.map { it.toComment() }
            }
            .distinctUntilChanged()
            .onEach { comments ->
                logCacheTest("COMMENTS", "Comments Flow emitted ${comments.size} comments for post: $postId")
            }
            .flowOn(Dispatchers.IO)
    }

    override fun observePostReactions(postId: String): Flow<List<Reaction>> {
        logCacheTest("REACTIONS", "Observing reactions for post: $postId")
        
        // Start background refresh
        coroutineScope.launch {
            refreshReactionsWithRetry(postId)
        }
        
        // Return cached reactions flow
        return database.reactionDao().getReactionsForPost(postId)
            .map { reactionEntities ->
                reactionEntities.map { it.toReaction() }
            }
            .distinctUntilChanged()
            .onEach { reactions ->
                logCacheTest("REACTIONS", "Reactions Flow emitted ${reactions.size} reactions for post: $postId")
            }
            .flowOn(Dispatchers.IO)
    }

    /**
     * This is suspend but only launches work; cached users arrive through the returned Flow.
     */
    override suspend fun getUsersByIds(userIds: List<String>): Flow<Map<String, FirestoreUser>> {
        logCacheTest("USERS", "Getting users by IDs: ${userIds.size} users")
        
        // With no IDs, this skips both the refresh and the database query and emits a single empty
        // map.
        if (userIds.isEmpty()) {
            return flowOf(emptyMap())
        }
        
        // Start background refresh
        coroutineScope.launch {
            loadUsers(userIds, this@PeersRepositoryImpl)
        }
        
        // Return cached users flow
        return database.userDao().getUsersByIds(userIds)
            .map { userEntities ->
                userEntities.associate { it.uid to it.toFirestoreUser() }
            }
            .distinctUntilChanged()
            .onEach { users ->
                logCacheTest("USERS", "Users Flow emitted ${users.size} users")
            }
            .flowOn(Dispatchers.IO)
    }

    // Internal suspend function for one-time queries
    internal suspend fun getUsersByIdsSuspend(userIds: List<String>): Map<String, FirestoreUser> {
        return try {
            val userDao = database.userDao()
            val userEntities = userDao.getUsersByIdsSuspend(userIds)
            // If two entities share a uid, the later one wins.
            userEntities.associate { it.uid to it.toFirestoreUser() }
        } catch (e: Exception) {
            logCacheTest("USERS", "Error getting users: ${e.message}")
            emptyMap()
        }
    }

}
