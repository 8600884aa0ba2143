package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection

/**
 * Connections are served from the local database first; network results are written back into it
 * rather than emitted directly.
 */
class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
) : PeersRepository {

    private val TAG = "PeersRepositoryImpl"

    // StateFlows to track data refresh operations
    private val _isRefreshingConnections = MutableStateFlow(false)

    override suspend fun getConnectionById(connectionId: String): Flow<Connection?> {
        Log.d(TAG, "Getting connection by ID: $connectionId")

        // emitAll suspends until the local flow completes, so the network refresh below starts
        // only after that.
        return flow {
            // First get the local data
            emitAll(database.connectionDao().getConnectionById(connectionId).map { entity -> entity?.toConnection() })

            // After emitting cached data, try to refresh from network
            _isRefreshingConnections.value = true
            // A failed Result or a thrown exception leaves the cached rows unchanged; errors are
            // only logged.
            try {
                val result = firestoreService.getConnectionById(connectionId)
                if (result.isSuccess) {
                    result.getOrNull()?.let { connection ->
                        withContext(Dispatchers.IO) {
                            database.connectionDao().insertConnection(connection.toEntity())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing connection: ${e.message}", e)
            } finally {
                // Reset in finally so the flag also clears on failure and on cancellation.
                _isRefreshingConnections.value = false
            }

        }.flowOn(Dispatchers.IO)
    }

    override suspend fun refreshConnectionById(connectionId: String): Boolean {
        return false
    }

    override fun getUserConnections(userId: String): Flow<List<Connection>> {
        Log.d(TAG, "Getting connections for user: $userId")

        // Same cache-then-refresh order as getConnectionById, applied to the user's list.
        return flow {
            // First get the local data
            emitAll(database.connectionDao().getUserConnections(userId).map { entities -> entities.map { it.toConnection() } })

            // After emitting cached data, try to refresh from network
            _isRefreshingConnections.value = true
            try {
                val result = firestoreService.getUserConnections(userId)
                if (result.isSuccess) {
                    result.getOrNull()?.let { connections ->
                        withContext(Dispatchers.IO) {
                            // An empty result still calls insertConnections, with an empty list.
                            database.connectionDao().insertConnections(connections.map { it.toEntity() })
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing connections: ${e.message}", e)
            } finally {
                _isRefreshingConnections.value = false
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Returns nothing, so fetched connections reach callers only through the database.
     */
    override suspend fun refreshUserConnections(userId: String) {
        Log.d(TAG, "Refreshing connections for user: $userId")
        try {
            _isRefreshingConnections.value = true
            val result = firestoreService.getUserConnections(userId)
            if (result.isSuccess) {
                result.getOrNull()?.let { connections ->
                    withContext(Dispatchers.IO) {
                        database.connectionDao().insertConnections(connections.map { it.toEntity() })
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing connections: ${e.message}", e)
        } finally {
            // Reset in finally so the flag also clears after an exception.
            _isRefreshingConnections.value = false
        }
    }

    override suspend fun refreshUserPosts(userId: String) {
    }

    override suspend fun refreshPostsSharedWithUser(userId: String) {
    }

}
