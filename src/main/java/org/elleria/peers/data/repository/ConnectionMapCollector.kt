/*
 * Turns each emitted connection entity into a domain connection whose comments and reactions are
 * read again from Room by a fixed connection id, and passes null through unchanged.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Connection

internal class ConnectionMapCollector(
    private val downstream: FlowCollector<Connection?>,
    private val repository: PeersRepositoryImpl,
    private val connectionId: String
) : FlowCollector<ConnectionEntity?> {
    override suspend fun emit(value: ConnectionEntity?) {
        // A missing row emits null without querying the comment or reaction DAOs.
        if (value == null) {
            downstream.emit(null)
            return
        }
        val baseConnection = value.toConnectionWithCommentsAndReactions()
        // Replace the related rows with the ones currently stored for this connection id.
        val comments = repository.database.commentDao().getCommentsForPostSuspend(connectionId).map { it.toComment() }
        val reactions = repository.database.reactionDao().getReactionsForPostSuspend(connectionId).map { it.toReaction() }

        // Related rows are reloaded only when the source emits, and map keeps the DAO result
        // order.
        val connection = baseConnection.copy(comments = comments, reactions = reactions)
        downstream.emit(connection)
    }
}
