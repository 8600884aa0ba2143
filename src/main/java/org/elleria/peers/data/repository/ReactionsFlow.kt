/*
 * Wraps a flow of ReactionEntity lists so collectors receive Reaction lists; each collect call
 * starts its own upstream collection and routes every emission through ReactionsCollector.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Reaction

internal class ReactionsFlow(
    private val upstream: Flow<List<ReactionEntity>>,
) : Flow<List<Reaction>> {
    override suspend fun collect(collector: FlowCollector<List<Reaction>>) {
        upstream.collect(ReactionsCollector(collector))
    }
}
