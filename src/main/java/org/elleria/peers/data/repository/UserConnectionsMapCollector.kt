/*
 * Converts each list of connection entities from a source flow into Connection models, reads their
 * comments and reactions from the database, and passes the finished list downstream.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Connection

class UserConnectionsMapCollector<T>(
    private val downstream: FlowCollector<List<Connection>>,
    private val repository: PeersRepositoryImpl
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val result = (value as List<ConnectionEntity>).map {
            val connection = it.toConnectionWithCommentsAndReactions()
            // These two lookups suspend once each per connection, so a list of n connections runs
            // 2n queries before anything is emitted.
            val comments = repository.database.commentDao().getCommentsForPostSuspend(connection.id).map { it.toComment() }
            val reactions = repository.database.reactionDao().getReactionsForPostSuspend(connection.id).map { it.toReaction() }
            connection.copy(comments = comments, reactions = reactions)
        }
        // Downstream gets one list for each source emission, and only after every connection in it
        // has been filled in.
        downstream.emit(result)
    }
}
