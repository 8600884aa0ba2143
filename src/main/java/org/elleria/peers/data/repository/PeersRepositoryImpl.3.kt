package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {

    private val TAG = PeersRepositoryImpl::class.java.simpleName

    private suspend fun refreshConnectionsFromFirebase(userId: String) {
        // A failed fetch is rethrown to the caller, so the local cache is left untouched. Only a
        // successful result is diffed into it.
        firestoreService.getUserConnections(userId)
            .onSuccess { remoteConnections ->
                updateConnectionsIncrementally(userId, remoteConnections)
            }
            .onFailure { exception -> throw exception }
    }

    /**
     * Makes the cache match the remote list. Missing ids are inserted, changed ones are
     * re-inserted, and cached ids absent remotely are deleted. An empty remote list deletes every
     * cached connection for this user.
     */
    private suspend fun updateConnectionsIncrementally(userId: String, remoteConnections: List<Connection>) {
        withContext(Dispatchers.IO) {
            try {
                val cachedConnections = database.connectionDao().getUserConnectionsSuspend(userId)
                val cachedConnectionsMap = cachedConnections.associateBy { it.id }
                val connectionsToInsert = mutableListOf<ConnectionEntity>()
                val connectionsToDelete = mutableListOf<String>()

                // Identificar conexiones nuevas y modificadas
                remoteConnections.forEach { remoteConnection ->
                    val cachedEntity = cachedConnectionsMap[remoteConnection.id]
                    
                    if (cachedEntity == null) {
                        // Nueva conexión
                        connectionsToInsert.add(ConnectionEntity.fromConnection(remoteConnection))
                        Log.d(TAG, "New connection found: ${remoteConnection.id}")
                    } else {
                        // Verificar si la conexión fue modificada (comparar timestamps principalmente)
                        val cachedConnection = cachedEntity.toConnectionWithCommentsAndReactions()
                        if (hasConnectionChanged(cachedConnection, remoteConnection)) {
                            connectionsToInsert.add(ConnectionEntity.fromConnection(remoteConnection))
                            Log.d(TAG, "Modified connection found: ${remoteConnection.id}")
                        }
                    }

                    // Actualizar comentarios y reacciones de esta conexión
                    updateCommentsIncrementally(remoteConnection.comments)
                    // Comments and reactions are passed on for every remote connection, even when
                    // the connection itself is unchanged.
                    updateReactionsIncrementally(remoteConnection.reactions)
                }

                // Identificar conexiones eliminadas
                val remoteConnectionIds = remoteConnections.map { it.id }.toSet()
                // Uses a set of remote ids, so each membership check here is a hash lookup.
                cachedConnections.forEach { cachedEntity ->
                    if (!remoteConnectionIds.contains(cachedEntity.id)) {
                        connectionsToDelete.add(cachedEntity.id)
                        Log.d(TAG, "Deleted connection found: ${cachedEntity.id}")
                    }
                }

                // Aplicar cambios en la base de datos
                if (connectionsToInsert.isNotEmpty()) {
                    database.connectionDao().insertConnections(connectionsToInsert)
                    Log.d(TAG, "Inserted ${connectionsToInsert.size} connections")
                }

                if (connectionsToDelete.isNotEmpty()) {
                    connectionsToDelete.forEach { connectionId ->
                        database.connectionDao().deleteConnection(connectionId)
                    }
                    Log.d(TAG, "Deleted ${connectionsToDelete.size} connections")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in incremental connection update: ${e.message}")
                // The error is logged and then rethrown, so callers still see the failure.
                throw e
            }
        }
    }

    /**
     * Only updatedAt and the two post fields are compared. A difference in any other field is not
     * treated as a change.
     */
    private fun hasConnectionChanged(cached: Connection, remote: Connection): Boolean {
        return cached.updatedAt != remote.updatedAt ||
                cached.postsUser1 != remote.postsUser1 ||
                cached.postsUser2 != remote.postsUser2
    }
}
