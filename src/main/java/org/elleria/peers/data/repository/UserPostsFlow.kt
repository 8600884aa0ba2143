/*
 * Converts each emitted list of post entities into posts sorted newest first by createdAt and
 * emits it.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

private class UserPostsFlow(
    private val source: Flow<List<PostEntity>>
) : Flow<List<Post>> {
    override suspend fun collect(collector: FlowCollector<List<Post>>) {
        // Sorting runs on every emission, regardless of the source's order.
        source.collect { entities ->
            collector.emit(entities.map { it.toPost() }.sortedByDescending { it.createdAt })
        }
    }
}
