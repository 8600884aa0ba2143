/*
 * Turns a flow of stored connection entity lists into a flow of Connection lists, with
 * CachedConnectionsMapCollector converting and enriching each emitted list before passing it on.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.models.Connection

class CachedConnectionsMappedFlow(
    private val source: Flow<List<ConnectionEntity>>,
    private val repository: PeersRepositoryImpl
) : Flow<List<Connection>> {
    @InternalCoroutinesApi
    override suspend fun collect(collector: FlowCollector<List<Connection>>) {
        // Each call collects the source again, and each list the source emits is mapped again in
        // full.
        source.collect(CachedConnectionsMapCollector(collector,repository))
    }
}
