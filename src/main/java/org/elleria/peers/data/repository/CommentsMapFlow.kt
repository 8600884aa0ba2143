/*
 * A flow wrapper that collects the entity source through CommentsMapCollector on each collection,
 * so every emitted entity list arrives downstream as comments.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

internal class CommentsMapFlow(
    private val source: Flow<List<CommentEntity>>
) : Flow<List<Comment>> {
    override suspend fun collect(collector: FlowCollector<List<Comment>>) {
        source.collect(CommentsMapCollector(collector))
    }
}
