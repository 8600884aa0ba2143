/*
 * Forwards each list of PostEntity emitted upstream as a list of Post of the same length and
 * order; an empty list is forwarded as an empty list.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal class SharedPostsCollector(
    private val downstream: FlowCollector<List<Post>>,
) : FlowCollector<List<PostEntity>> {
    override suspend fun emit(value: List<PostEntity>) {
        val posts =
            value.map { entity ->
                entity.toPost()
            }
        downstream.emit(posts)
    }
}
