package org.elleria.peers.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post

/**
 * Comments are not stored under posts; they live in the "comments" array of connection documents,
 * and every comment operation first finds the connections holding the post.
 */
class FirebaseFirestoreServiceImpl(
    private val connectionsCollection: CollectionReference, private val postsCollection: CollectionReference
) : FirebaseFirestoreService {

    override suspend fun updatePost(post: Post): Result<Post> {
        return try {
            // set() without merge options replaces the whole document, so fields not present on
            // post are removed.
            postsCollection.document(post.id).set(post).await()
            Result.success(post)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deletePost(postId: String): Result<Boolean> {
        return try {
            // The post's comments stay in the connection documents.
            postsCollection.document(postId).delete().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun addComment(postId: String, comment: Comment): Result<Comment> {
        println("FirebaseFirestoreServiceImpl: Adding comment to post ID: $postId")
        
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot add comment")
            return Result.failure(Exception("Cannot add comment: Post ID cannot be blank"))
        }
        
        return try {
            // Generate new ID if needed
            val commentWithId = if (comment.id.isEmpty()) {
                // document() with no path only generates a fresh random ID client-side; nothing is
                // written to the posts collection.
                val newId = postsCollection.document().id
                comment.copy(id = newId, postId = postId)
            } else {
                // A comment that already has an ID is stored as given, including its own postId.
                comment
            }
            
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            // Unlike getPostComments, which returns an empty list, adding needs a connection to
            // write into.
            if (connections.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot add comment: No connections found containing this post"))
            }
            
            // Add comment to the first connection that contains the post
            val connection = connections.first()
            println("FirebaseFirestoreServiceImpl: Adding comment to connection ID: ${connection.id}")
            
            // Add comment to connection's comments array
            val commentRef = connectionsCollection.document(connection.id)
            // arrayUnion appends only if no equal element is already present, so resending an
            // identical comment leaves a single copy.
            commentRef.update("comments", FieldValue.arrayUnion(commentWithId)).await()
            
            println("FirebaseFirestoreServiceImpl: Comment added successfully with ID: ${commentWithId.id}")
            Result.success(commentWithId)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error adding comment: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun getPostComments(postId: String): Result<List<Comment>> {
        println("FirebaseFirestoreServiceImpl: Getting comments for post ID: $postId")
        
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, cannot get comments")
            return Result.failure(Exception("Cannot get comments: Post ID cannot be blank"))
        }
        
        return try {
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            
            // Collect all comments for this post from all connections
            val comments = mutableListOf<Comment>()
            for (connection in connections) {
                // A connection's array can hold comments for several posts, so only entries for
                // this postId are kept.
                val postComments = connection.comments.filter { it.postId == postId }
                comments.addAll(postComments)
            }
            
            println("FirebaseFirestoreServiceImpl: Found ${comments.size} comments for post ID: $postId")
            Result.success(comments)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting comments: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun deleteComment(postId: String, commentId: String): Result<Boolean> {
        println("FirebaseFirestoreServiceImpl: Deleting comment with ID: $commentId from post ID: $postId")
        
        if (postId.isBlank() || commentId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Invalid parameters for deleting comment")
            return Result.failure(Exception("Cannot delete comment: Invalid parameters"))
        }
        
        return try {
            // Find all connections that might contain this post
            val connections = findConnectionsContainingPost(postId)
            if (connections.isEmpty()) {
                println("FirebaseFirestoreServiceImpl: No connections found containing post ID: $postId")
                return Result.failure(Exception("Cannot delete comment: No connections found containing this post"))
            }
            
            // Find which connection has this comment
            var targetConnection: Connection? = null
            for (connection in connections) {
                // Only the first connection holding a matching comment is changed; other
                // connections are left untouched.
                if (connection.comments.any { it.id == commentId && it.postId == postId }) {
                    targetConnection = connection
                    break
                }
            }
            
            if (targetConnection == null) {
                println("FirebaseFirestoreServiceImpl: Comment not found in any connection")
                return Result.failure(Exception("Cannot delete comment: Comment not found"))
            }
            
            // Remove comment from the target connection
            val updatedComments = targetConnection.comments.filter { 
                !(it.id == commentId && it.postId == postId) 
            }
            
            // This overwrites the whole array with the copy read earlier, removing every entry
            // that matches both IDs.
            connectionsCollection.document(targetConnection.id)
                .update("comments", updatedComments)
                .await()
            
            println("FirebaseFirestoreServiceImpl: Comment deleted from connection ID: ${targetConnection.id}")
            Result.success(true)
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error deleting comment: ${e.message}")
            Result.failure(e)
        }
    }
}
