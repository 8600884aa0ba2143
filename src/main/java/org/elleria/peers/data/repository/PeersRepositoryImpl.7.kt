package org.elleria.peers.data.repository

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction

/**
 * Every method logs failures under TAG and turns them into false instead of throwing.
 */
class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
    private val TAG: String
) : PeersRepository {

    // Connection related methods
    override suspend fun createConnection(
        userId1: String,
        username1: String,
        userId2: String,
        username2: String
    ): Boolean {
        Log.d(TAG, "Creating connection between $userId1 and $userId2")
        try {
            val connection = Connection(
                UUID.randomUUID().toString(),
                userId1,
                username1,
                emptyList<String>(),
                userId2,
                username2,
                emptyList<String>(),
                Clock.System.now().toEpochMilliseconds(),
                Clock.System.now().toEpochMilliseconds(),
                emptyList<Comment>(),
                emptyList<Reaction>()
            )

            val response = firestoreService.createConnection(connection)

            // getOrElse returns false from createConnection itself, so a failed result never
            // reaches the local insert.
            val firestoreConnection = response.getOrElse {
                Log.e(TAG, "Error creating connection: ${it.message}", it)
                return false
            }

            // The local copy is built from the connection Firestore returns, not from the one
            // built above, so the database stores what the service reports.
            val connectionEntity = ConnectionEntity.fromConnection(firestoreConnection)
            database.connectionDao().insertConnection(connectionEntity)

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error creating connection: ${e.message}", e)
            return false
        }
    }

    override suspend fun addPostToConnection(
        connectionId: String,
        postId: String,
        ownerId: String
    ): Boolean {
        Log.d(TAG, "Adding post $postId to connection $connectionId")
        try {
            val connectionResponse = firestoreService.getConnectionById(connectionId)

            val connection = connectionResponse.getOrElse {
                Log.e(TAG, "Error getting connection: ${it.message}", it)
                return false
            }

            if (connection == null) {
                Log.e(TAG, "Connection not found: $connectionId")
                return false
            }

            // The post belongs to user 1 when its owner is the connection's first user
            val isUser1 = connection.user1Id == ownerId
            // Any ownerId other than user1Id is passed as false.
            val response = firestoreService.addPostToConnection(connectionId, postId, isUser1)
            
            val isSuccess = response.getOrElse {
                Log.e(TAG, "Error adding post to connection: ${it.message}", it)
                return false
            }

            // A call that succeeds but reports false skips the refresh.
            if (!isSuccess) {
                return false
            }

            // Get the updated connection
            refreshConnectionById(connectionId)
            
            return isSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Error adding post to connection: ${e.message}", e)
            return false
        }
    }

    override suspend fun getPostById(postId: String): Flow<Post?> {
        Log.d(TAG, "Getting post by ID: $postId")
        // emitAll returns only once the local flow completes, so the remote refresh below runs
        // only after that.
        return flow {
            // Emit from local database first
            emitAll(database.postDao().getPostById(postId).map { it?.toPost() })
            
            // Then try to refresh from remote
            try {
                val response = firestoreService.getPostById(postId)
                // A failed response or a null post leaves the local copy unchanged, and collectors
                // keep what the local flow emitted.
                if (response.isSuccess) {
                    val fetchedPost = response.getOrNull()
                    if (fetchedPost != null) {
                        withContext(Dispatchers.IO) {
                            savePostLocally(fetchedPost)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing post: ${e.message}", e)
            }
        }.flowOn(Dispatchers.IO)
    }

}
