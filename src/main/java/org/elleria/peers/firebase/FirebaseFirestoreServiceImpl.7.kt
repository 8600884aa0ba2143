package org.elleria.peers.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Reaction

class FirebaseFirestoreServiceImpl(
    private val connectionsCollection: CollectionReference,
    private val postsCollection: CollectionReference
) : FirebaseFirestoreService {

    // Add reaction to a post
    override suspend fun addReaction(postId: String, reaction: Reaction): Result<Reaction> {
        println("FirebaseFirestoreServiceImpl: Adding reaction to post ID: $postId")

        // A blank post ID (empty or whitespace only) is rejected before any Firestore call.
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot add reaction")
            return Result.failure(Exception("Cannot add reaction: Post ID cannot be blank"))
        }

        return try {
            // Generate a new ID for the reaction if not provided
            val reactionToAdd = if (reaction.id.isEmpty()) {
                // With no path, document() only makes a new auto-ID locally and writes nothing, so
                // the posts collection is unchanged. postId is set only on this branch; a reaction
                // that already has an id keeps its own postId.
                val newId = postsCollection.document().id
                reaction.copy(
                    id = newId,
                    postId = postId
                )
            } else {
                reaction
            }

            // Find the connection containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot add reaction: No connections found containing this post"))
            }

            // Use the first connection found
            val connectionId = connectionsContainingPost.first().id
            // Only the first connection gets the reaction, even if several contain the post.
            // getPostReactions reads every containing connection, so the reaction is still found.
            println("FirebaseFirestoreServiceImpl: Adding reaction to connection ID: $connectionId")

            // Use arrayUnion to add the reaction to the connection's reactions list
            connectionsCollection.document(connectionId)
                .update("reactions", FieldValue.arrayUnion(reactionToAdd))
                .await()

            // arrayUnion adds the element only if no equal element is already in the array.
            // Re-adding an identical reaction leaves the list unchanged but still returns success.
            println("FirebaseFirestoreServiceImpl: Reaction added successfully with ID: ${reactionToAdd.id}")
            Result.success(reactionToAdd)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error adding reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Get all reactions for a post
    override suspend fun getPostReactions(postId: String): Result<List<Reaction>> {
        println("FirebaseFirestoreServiceImpl: Getting reactions for post ID: $postId")

        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot get reactions")
            return Result.failure(Exception("Cannot get reactions: Post ID cannot be blank"))
        }

        return try {
            // Find connections containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            // Collect all reactions from all connections that contain this post
            val allReactions = mutableListOf<Reaction>()

            // If no connection contains the post, this returns success with an empty list.
            // addReaction, updateReaction and deleteReaction fail in that case instead. Reactions
            // are collected from every connection in order, and duplicates are kept.
            for (connection in connectionsContainingPost) {
                // Filter reactions for this specific post
                val postReactions = connection.reactions.filter { it.postId == postId }
                allReactions.addAll(postReactions)
            }

            println("FirebaseFirestoreServiceImpl: Found ${allReactions.size} reactions for post ID: $postId")
            Result.success(allReactions)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting reactions: ${e.message}")
            Result.failure(e)
        }
    }

    // Update a reaction
    override suspend fun updateReaction(postId: String, reaction: Reaction): Result<Reaction> {
        println("FirebaseFirestoreServiceImpl: Updating reaction with ID: ${reaction.id} for post ID: $postId")

        if (postId.isBlank() || reaction.id.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for updating reaction")
            return Result.failure(Exception("Cannot update reaction: Invalid parameters"))
        }

        return try {
            // Find the connection containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot update reaction: No connections found containing this post"))
            }

            var updated = false

            // Find the connection containing the reaction and update it
            for (connection in connectionsContainingPost) {
                // Check if this connection contains the reaction
                if (connection.reactions.any { it.id == reaction.id && it.postId == postId }) {
                    // Create a new list with the updated reaction
                    val updatedReactions = connection.reactions.map {
                        // A match needs both id and postId, so a reaction with the same id under
                        // another post is left alone. The mapped list replaces the stored
                        // reactions field as a whole.
                        if (it.id == reaction.id && it.postId == postId) reaction else it
                    }

                    // Update the connection with the new reactions list
                    connectionsCollection.document(connection.id)
                        .update("reactions", updatedReactions)
                        .await()

                    println("FirebaseFirestoreServiceImpl: Reaction updated in connection ID: ${connection.id}")
                    updated = true
                    // Only the first connection with a match is written. Any other connection
                    // holding the same reaction keeps the old version.
                    break
                }
            }

            if (updated) {
                // Returns the caller's reaction as passed in, not a copy read back from the store.
                Result.success(reaction)
            } else {
                println("FirebaseFirestoreServiceImpl: Reaction not found in any connection")
                Result.failure(Exception("Cannot update reaction: Reaction not found"))
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error updating reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Delete a reaction
    override suspend fun deleteReaction(postId: String, reactionId: String): Result<Boolean> {
        println("FirebaseFirestoreServiceImpl: Deleting reaction with ID: $reactionId from post ID: $postId")

        if (postId.isBlank() || reactionId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for deleting reaction")
            return Result.failure(Exception("Cannot delete reaction: Invalid parameters"))
        }

        return try {
            // Find connections containing this post
            val connectionsContainingPost = findConnectionsContainingPost(postId)

            if (connectionsContainingPost.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot delete reaction: No connections found containing this post"))
            }

            var deleted = false

            for (connection in connectionsContainingPost) {
                // Find the reaction to delete
                val reactionToDelete = connection.reactions.find { it.id == reactionId && it.postId == postId }

                // The filter below drops every entry in this connection with this id and postId,
                // not only the one found here.
                if (reactionToDelete != null) {
                    // Create a new list without the reaction to delete
                    val updatedReactions = connection.reactions.filter { !(it.id == reactionId && it.postId == postId) }

                    // Update the connection without the reaction
                    connectionsCollection.document(connection.id)
                        .update("reactions", updatedReactions)
                        .await()

                    println("FirebaseFirestoreServiceImpl: Reaction deleted from connection ID: ${connection.id}")
                    deleted = true
                    // Stops after the first connection with a match; other connections are not
                    // changed.
                    break
                }
            }

            if (deleted) {
                // Success always carries true; a reaction that isn't found gives a failure, not
                // false.
                Result.success(true)
            } else {
                println("FirebaseFirestoreServiceImpl: Reaction not found in any connection")
                Result.failure(Exception("Cannot delete reaction: Reaction not found"))
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error deleting reaction: ${e.message}")
            Result.failure(e)
        }
    }
}
