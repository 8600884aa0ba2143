/*
 * Adapts a downstream collector of domain reactions so it can receive lists of reaction entities,
 * converting each list before passing it on.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Reaction

class PostReactionsMappingCollector<T>(
    private val collector: FlowCollector<List<Reaction>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
            val entities = value as List<ReactionEntity>
            // Mapping keeps order and size, so an empty entity list emits an empty reaction list.
            val mapped = entities.map { it.toReaction() }
            return collector.emit(mapped)
    }
}
