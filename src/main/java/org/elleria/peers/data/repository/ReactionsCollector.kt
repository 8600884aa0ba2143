/*
 * Sits between a flow of ReactionEntity lists and a consumer of Reaction lists, converting each
 * emitted list element by element before forwarding it.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Reaction

internal class ReactionsCollector(
    private val downstream: FlowCollector<List<Reaction>>,
) : FlowCollector<List<ReactionEntity>> {
    override suspend fun emit(value: List<ReactionEntity>) {
        downstream.emit(value.map { it.toReaction() })
    }
}
