package org.elleria.peers.firebase

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post

class FirebaseFirestoreServiceImpl(private val firestore: FirebaseFirestore = Firebase.firestore) : FirebaseFirestoreService {
    private val postsCollection = firestore.collection("posts")
    private val connectionsCollection = firestore.collection("connections")

    override suspend fun getPostsSharedWithUserFromSpecificConnections(
        userId: String,
        connectionUserIds: List<String>
    ): Result<List<Post>> {
        return try {
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            
            val connections = connectionsResult.getOrNull() ?: emptyList()
            // Keeps only connections that include userId and whose other member is in
            // connectionUserIds; a connection where userId is neither member is dropped.
            val relevantConnections = connections.filter { connection ->
                (connection.user1Id == userId && connectionUserIds.contains(connection.user2Id)) ||
                (connection.user2Id == userId && connectionUserIds.contains(connection.user1Id))
            }
            
            // A set, so a post shared through more than one matching connection is fetched and
            // returned once.
            val postIds = mutableSetOf<String>()
            relevantConnections.forEach { connection ->
                if (connection.user1Id == userId) {
                    // When userId is user1, the posts shared with them are the ones the other
                    // member (user2) added, so the lists are crossed.
                    postIds.addAll(connection.postsUser2)
                } else {
                    postIds.addAll(connection.postsUser1)
                }
            }
            
            if (postIds.isEmpty()) {
                return Result.success(emptyList())
            }
            
            val posts = mutableListOf<Post>()
            // Posts are fetched one at a time; a post that fails to load or no longer exists is
            // left out rather than failing the whole call.
            for (postId in postIds) {
                val postResult = getPostById(postId)
                if (postResult.isSuccess) {
                    postResult.getOrNull()?.let { post ->
                        posts.add(post)
                    }
                }
            }
            
            Result.success(posts)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createPost(post: Post): Result<Post> {
        return try {
            // If post ID is empty, generate a new one
            val postToCreate = if (post.id.isEmpty()) {
                // document() with no path only generates a fresh id locally; nothing is written
                // until set() below.
                post.copy(id = postsCollection.document().id)
            } else {
                post
            }
            
            // set() overwrites any existing document with this id.
            postsCollection.document(postToCreate.id).set(postToCreate).await()
            Result.success(postToCreate)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getPostById(postId: String): Result<Post?> {
        println("FirebaseFirestoreServiceImpl: Getting post by ID: $postId")
        
        // A blank id is turned into a failure Result here, before it is used as a document path.
        if (postId.isBlank()) {
            println("FirebaseFirestoreServiceImpl: Post ID is blank, returning error")
            return Result.failure(Exception("Invalid post ID: ID cannot be blank"))
        }
        
        return try {
            val document = postsCollection.document(postId).get().await()
            
            if (document.exists()) {
                println("FirebaseFirestoreServiceImpl: Post found with ID: $postId")
                // The id is always taken from the document key, not from any id field stored in
                // the data.
                val post = document.toObject(Post::class.java)?.copy(id = postId)
                Result.success(post)
            } else {
                println("FirebaseFirestoreServiceImpl: Post not found with ID: $postId")
                Result.success(null)
            }
        } catch (e: Exception) {
            println("FirebaseFirestoreServiceImpl: Error getting post by ID: $postId - ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun getUserPosts(userId: String): Result<List<Post>> {
        return try {
            val querySnapshot = postsCollection
                .whereEqualTo("ownerId", userId)
                .get()
                .await()
            
            val posts = ArrayList<Post>()
            querySnapshot.documents.forEach { document ->
                // Make sure we're using the Firebase document ID
                document.toObject(Post::class.java)?.let { post ->
                    val postWithId = post.copy(id = document.id)
                    posts.add(postWithId)
                    println("DEBUG: Retrieved post with ID: ${document.id}, created at: ${post.createdAt}")
                }
            }
            
            Result.success(posts)
        } catch (e: Exception) {
            println("DEBUG: Error getting user posts: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun sharePostWithConnections(post: Post, connectionIds: List<String>): Result<List<String>> {
        return try {
            val sharedWithUserIds = mutableListOf<String>()
            
            // Update each connection to include the post
            for (connectionId in connectionIds) {
                // Connections that cannot be loaded or do not exist are skipped, so the returned
                // list can be shorter than connectionIds.
                val connection = getConnectionById(connectionId).getOrNull()
                if (connection != null) {
                    val isUser1 = connection.user1Id == post.ownerId
                    addPostToConnection(connectionId, post.id, isUser1)
                    
                    // Add the other user ID to the list
                    if (isUser1) {
                        sharedWithUserIds.add(connection.user2Id)
                    } else {
                        sharedWithUserIds.add(connection.user1Id)
                    }
                }
            }
            
            Result.success(sharedWithUserIds)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
