/*
 * Adapts a downstream collector of Post? so that an upstream flow of PostEntity? emits converted
 * posts, with null passed through unchanged.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal class PostMapCollector<T>(
    private val collector: FlowCollector<Post?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value is cast to PostEntity?, so a non-null value of any other type throws
        // ClassCastException at emit.
        @Suppress("UNCHECKED_CAST")
        collector.emit((value as PostEntity?)?.toPost())
    }
}
