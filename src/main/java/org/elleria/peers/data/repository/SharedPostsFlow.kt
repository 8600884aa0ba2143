/*
 * Adapts a flow of PostEntity lists into a flow of Post lists. Nothing runs until collect is
 * called; each call collects the upstream anew, with SharedPostsCollector converting every
 * emission.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal class SharedPostsFlow(
    private val upstream: Flow<List<PostEntity>>,
) : Flow<List<Post>> {
    override suspend fun collect(collector: FlowCollector<List<Post>>) {
        upstream.collect(
            SharedPostsCollector(
                downstream = collector,
            ),
        )
    }
}
