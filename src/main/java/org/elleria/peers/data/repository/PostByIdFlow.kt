package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

/**
 * Each collect starts a fresh upstream collection and routes every entity through
 * PostMapCollector for conversion.
 */
internal class PostByIdFlow(
    private val upstream: Flow<PostEntity?>,
) : Flow<Post?> {
    override suspend fun collect(collector: FlowCollector<Post?>) {
        upstream.collect(
            PostMapCollector(
                collector = collector,
            ),
        )
    }
}
