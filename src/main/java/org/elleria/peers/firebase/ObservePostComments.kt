package org.elleria.peers.firebase

import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection

/**
 * Set up a real-time observer for comments on a specific post
 */
suspend fun ProducerScope<List<Comment>>.observePostComments(
    impl: FirebaseFirestoreServiceImpl,
    postId: String
) {
    // Each outcome below ends one of three ways: the flow is closed with an error, a single empty
    // list is sent, or listeners stay registered until the collector cancels.
    println("FirebaseFirestoreServiceImpl: Setting up observer for comments on post ID: $postId")

    // Validate post ID
    if (postId.isBlank()) {
        close(Exception("Cannot observe comments: Post ID cannot be blank"))
        return
    }

    // Check if post exists
    try {
        // A missing post closes the flow with an error instead of emitting an empty list.
        val postSnapshot = impl.postsCollection.document(postId).get().await()
        if (!postSnapshot.exists()) {
            close(Exception("Cannot observe comments: Post not found"))
            return
        }
    } catch (e: Exception) {
        close(e)
        return
    }

    // Find connections that contain this post
    val connections = try {
        impl.findConnectionsContainingPost(postId)
    } catch (e: Exception) {
        close(e)
        return
    }

    if (connections.isEmpty()) {
        // No connections means no comments for this post
        trySend(emptyList())
        // No listener is registered, so later comments on this post are not observed; the flow
        // stays open until the collector cancels.
        awaitClose()
        return
    }

    // Set up observers for each connection
    val listenerRegistrations = mutableListOf<ListenerRegistration>()

    connections.forEach { connection ->
        val listenerRegistration = impl.connectionsCollection.document(connection.id)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    println("FirebaseFirestoreServiceImpl: Error observing connection ${connection.id}: " +
                            "${error.message}")
                    // A listener error is only logged and the flow stays open, so other
                    // connections keep emitting.
                    return@addSnapshotListener
                }

                // Extract comments for this post from the current connection
                val currentConnection = snapshot?.toObject(Connection::class.java)
                val comments = currentConnection?.comments?.filter { it.postId == postId } ?: emptyList()

                // We need to collect all comments from all connections
                CoroutineScope(Dispatchers.IO).launch {
                    // One snapshot covers a single connection, so every change re-queries all
                    // connections and sends the full merged list.
                    try {
                        // Re-fetch all connections to ensure we have the latest comments
                        val allConnections = impl.findConnectionsContainingPost(postId)
                        val allComments = mutableListOf<Comment>()

                        // A comment is added once per connection holding it, and duplicates are
                        // not removed.
                        allConnections.forEach { conn ->
                            allComments.addAll(conn.comments.filter { it.postId == postId })
                        }

                        // trySend never suspends; if the channel cannot accept the list, it is not
                        // delivered.
                        trySend(allComments)
                    } catch (e: Exception) {
                        println("FirebaseFirestoreServiceImpl: Error collecting comments: ${e.message}")
                    }
                }
            }

        listenerRegistrations.add(listenerRegistration)
    }

    awaitClose {
        // Remove all listeners when the flow is closed
        listenerRegistrations.forEach { it.remove() }
    }
}
