/*
 * Gathers every reaction for one post from the connections that hold it and sends them as one list
 * on the producer's channel.
 */
package org.elleria.peers.firebase

import kotlinx.coroutines.channels.ProducerScope
import org.elleria.peers.models.Reaction

/**
 * Helper method to collect all reactions for a post from all connections
 */
suspend fun ProducerScope<List<Reaction>>.collectPostReactions(
    impl: FirebaseFirestoreServiceImpl,
    postId: String
) {
    try {
        val connections = impl.findConnectionsContainingPost(postId)
        val allReactions = mutableListOf<Reaction>()

        connections.forEach { connection ->
            allReactions.addAll(connection.reactions.filter { it.postId == postId })
        }

        // trySend does not suspend, so if the channel is full or closed this list is dropped.
        trySend(allReactions)
    } catch (e: Exception) {
        // A failure is only printed, so nothing is sent and the channel is not closed.
        println("FirebaseFirestoreServiceImpl: Error collecting reactions: ${e.message}")
    }
}
