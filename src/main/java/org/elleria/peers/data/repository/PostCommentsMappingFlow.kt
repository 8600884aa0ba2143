/*
 * Wraps a flow of comment entity lists as a flow of domain comments; each collect runs the
 * upstream and maps every emitted list through PostCommentsMappingCollector.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

class PostCommentsMappingFlow(
    private val upstream: Flow<List<CommentEntity>>
) : Flow<List<Comment>> {
    override suspend fun collect(collector: FlowCollector<List<Comment>>) {
        upstream.collect(PostCommentsMappingCollector(collector))
    }
}
