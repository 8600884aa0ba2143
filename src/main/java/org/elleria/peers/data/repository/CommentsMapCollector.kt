/*
 * Adapts a collector of domain comments so it accepts Room comment entity lists, mapping each list
 * element-wise before forwarding it.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

internal class CommentsMapCollector(
    private val downstream: FlowCollector<List<Comment>>
) : FlowCollector<List<CommentEntity>> {
    override suspend fun emit(value: List<CommentEntity>) {
        downstream.emit(value.map { it.toComment() })
    }
}
