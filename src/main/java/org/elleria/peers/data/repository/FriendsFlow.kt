/*
 * Maps each emission of connections to the user's friends: the other side of each connection
 * involving the user, loaded from the local user table and emitted once per source emission.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.FirestoreUser

internal class FriendsFlow(
    private val source: Flow<List<ConnectionEntity>>,
    private val repository: PeersRepositoryImpl,
    private val userId: String
) : Flow<List<FirestoreUser>> {
    override suspend fun collect(collector: FlowCollector<List<FirestoreUser>>) {
        source.collect { connections ->
            val friendIds = connections.mapNotNull { entity ->
                when {
                    // Connections not involving the user become null and are dropped; distinct
                    // keeps one entry per friend even when several connections link them.
                    entity.user1Id == userId -> entity.user2Id
                    entity.user2Id == userId -> entity.user1Id
                    else -> null
                }
            }.distinct()
            
            repository.logCacheTest("USER_FRIENDS", "Found ${friendIds.size} friend IDs from connections")
            
            // With no friend IDs the user query is skipped.
            val friends = if (friendIds.isEmpty()) {
                emptyList()
            } else {
                repository.database.userDao().getUsersByIdsSuspend(friendIds).map { it.toFirestoreUser() }
            }
            
            collector.emit(friends)
        }
    }
}
