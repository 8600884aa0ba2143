package org.elleria.peers.firebase

import com.google.firebase.firestore.ktx.toObject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Reaction

/**
 * Each emission is the full list of this post's reactions, gathered from every connection holding
 * the post. A blank ID or a missing post fails the flow instead of emitting.
 */
suspend fun FirebaseFirestoreServiceImpl.observePostReactions(postId: String): Flow<List<Reaction>> = callbackFlow {
    println("FirebaseFirestoreServiceImpl: Setting up observer for reactions on post ID: $postId")

    // Validate post ID
    if (postId.isBlank()) {
        close(Exception("Cannot observe reactions: Post ID cannot be blank"))
        return@callbackFlow
    }

    // First check if the post exists
    try {
        // Existence is checked once at start, so a later deletion of the post is not observed
        // here.
        val postDoc = postsCollection.document(postId).get().await()
        if (!postDoc.exists()) {
            close(Exception("Cannot observe reactions: Post not found"))
            return@callbackFlow
        }
    } catch (e: Exception) {
        close(e)
        return@callbackFlow
    }

    // Find all connections containing this post
    val relatedConnections = try {
        findConnectionsContainingPost(postId)
    } catch (e: Exception) {
        close(e)
        return@callbackFlow
    }

    if (relatedConnections.isEmpty()) {
        // No connections found, emit empty list
        trySend(emptyList())
        close()
        return@callbackFlow
    }

    // Create listeners for each connection
    val connectionListeners = relatedConnections.mapNotNull { connection ->
        // Listen for updates to this connection
        connectionsCollection.document(connection.id).addSnapshotListener { docSnapshot, error ->
            if (error != null) {
                // The error is only logged, and the flow stays open.
                println("FirebaseFirestoreServiceImpl: Error observing connection ${connection.id}: ${error.message}")
                return@addSnapshotListener
            }

            // Reactions for this post from the current connection data in the snapshot
            val currentReactions = docSnapshot?.toObject<Connection>()?.reactions?.filter { it.postId == postId } ?: emptyList()

            // Each snapshot re-reads the post's reactions from every connection holding it
            launch { this@callbackFlow.collectPostReactions(this@observePostReactions, postId) }
        }
    }

    // Set up cleanup when the flow is cancelled
    awaitClose {
        // Removes the per-connection listeners
        connectionListeners.forEach { it.remove() }
    }
}
