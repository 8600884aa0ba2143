/*
 * Wraps a flow of connection entity lists so that each collector gets Connection lists built by
 * UserConnectionsMapCollector, with comments and reactions read from the database.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Connection

class UserConnectionsMappedFlow(
    private val source: Flow<List<ConnectionEntity>>,
    private val repository: PeersRepositoryImpl
) : Flow<List<Connection>> {
    @InternalCoroutinesApi
    override suspend fun collect(collector: FlowCollector<List<Connection>>) {
        source.collect(UserConnectionsMapCollector(collector,repository))
    }
}
