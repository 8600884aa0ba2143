/*
 * Wraps a flow of reaction entity lists as a flow of domain reactions; each collect runs the
 * upstream and maps every emitted list through PostReactionsMappingCollector.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Reaction

class PostReactionsMappingFlow(
    private val upstream: Flow<List<ReactionEntity>>
) : Flow<List<Reaction>> {
    override suspend fun collect(collector: FlowCollector<List<Reaction>>) {
        upstream.collect(PostReactionsMappingCollector(collector))
    }
}
