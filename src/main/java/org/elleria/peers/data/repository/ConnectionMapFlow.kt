/*
 * A connection flow that wraps the downstream collector in ConnectionMapCollector on each
 * collection, so the id used for related lookups is fixed when the flow is built.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Connection

internal class ConnectionMapFlow(
    private val source: Flow<ConnectionEntity?>,
    private val repository: PeersRepositoryImpl,
    private val connectionId: String
) : Flow<Connection?> {
    override suspend fun collect(collector: FlowCollector<Connection?>) {
        source.collect(ConnectionMapCollector(collector, repository, connectionId))
    }
}
