/*
 * Adapts a downstream collector of domain comments so it can receive lists of comment entities,
 * converting each list before passing it on.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

class PostCommentsMappingCollector<T>(
    private val collector: FlowCollector<List<Comment>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
            val entities = value as List<CommentEntity>
            // Mapping keeps order and size, so an empty entity list emits an empty comment list.
            val mapped = entities.map { it.toComment() }
            return collector.emit(mapped)
    }
}
