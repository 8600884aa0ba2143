package org.elleria.peers.firebase

import com.google.firebase.firestore.ktx.toObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Reaction

/**
 * Each emission is the full list of this post's reactions, gathered from every connection matched
 * by the nested query. A blank ID or a missing post fails the flow instead of emitting.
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

            // Use a background thread to set up the nested listener to avoid blocking
            CoroutineScope(Dispatchers.IO).launch {
                // Nested listener to observe reactions for this post
                val reactionsListener = connectionsCollection
                    .whereEqualTo("reactions.postId", postId) // Only get reactions for this post
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            println("FirebaseFirestoreServiceImpl: Error in reactions snapshot for post $postId: ${error.message}")
                            return@addSnapshotListener
                        }

                        // Extract all reactions related to this post from all connections
                        val allReactions = snapshot?.documents?.flatMap { doc ->
                            val connection = doc.toObject<Connection>()
                            // A connection can hold reactions for other posts, so they are
                            // filtered out.
                            connection?.reactions?.filter { it.postId == postId } ?: emptyList()
                        } ?: emptyList()

                        // Emit filtered reactions through the callbackFlow
                        this@callbackFlow.trySend(allReactions)
                    }

                // Keep registration alive until the outer flow is closed
                this@callbackFlow.awaitClose {
                    reactionsListener.remove()
                }
            }
        }
    }

    // Set up cleanup when the flow is cancelled
    awaitClose {
        // Removes only the per-connection listeners; each nested listener is removed by its own
        // awaitClose.
        connectionListeners.forEach { it.remove() }
    }
}
