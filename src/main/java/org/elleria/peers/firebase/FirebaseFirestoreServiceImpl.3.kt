package org.elleria.peers.firebase

import com.google.firebase.firestore.FieldValue
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.tasks.await
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser

class FirebaseFirestoreServiceImpl : FirebaseFirestoreService {
    
    // Reference to the connections collection
    private val connectionsCollection = firestore.collection("connections")

    override suspend fun getUserConnections(userId: String): Result<List<Connection>> {
        return try {
            // Fall back to the given user ID when nobody is signed in
            val authenticatedUser = Firebase.auth.currentUser
            // When someone is signed in, currentUserId can differ from userId. The results are
            // then oriented so the signed-in user sits in user1, not the queried user.
            val currentUserId = authenticatedUser?.uid ?: userId
            
            // Query where the given user is user1
            val user1Query = connectionsCollection
                .whereEqualTo("user1Id", userId)
                .get().await()
                
            // Query where the given user is user2
            val user2Query = connectionsCollection
                .whereEqualTo("user2Id", userId)
                .get().await()
            
            val connections = mutableListOf<Connection>()
            
            // Process connections where the given user is user1
            user1Query.documents.forEach { doc ->
                val connection = doc.toObject(Connection::class.java)
                
                connection?.let {
                    // Keep as is when the signed-in user is user1, otherwise swap the two sides
                    if (it.user1Id == currentUserId) {
                        connections.add(it)
                    } else {
                        // Swap user1 and user2 data
                        val normalizedConnection = it.copy(
                            user1Id = it.user2Id,
                            user1Name = it.user2Name,
                            postsUser1 = it.postsUser2,
                            user2Id = it.user1Id,
                            user2Name = it.user1Name,
                            postsUser2 = it.postsUser1
                        )
                        // Only this in-memory copy is swapped. The stored document keeps its
                        // original sides, and each posts list moves with its user.
                        connections.add(normalizedConnection)
                    }
                }
            }
            
            // Process connections where the given user is user2
            user2Query.documents.forEach { doc ->
                val connection = doc.toObject(Connection::class.java)
                
                connection?.let {
                    // Swap the two sides when the signed-in user is user2, otherwise keep as is
                    if (it.user2Id == currentUserId) {
                        // This is the same swap as in the user1 loop, so names and posts stay
                        // paired with their ids.
                        connections.add(it.copy(
                            user1Id = it.user2Id,
                            user1Name = it.user2Name,
                            postsUser1 = it.postsUser2,
                            user2Id = it.user1Id,
                            user2Name = it.user1Name,
                            postsUser2 = it.postsUser1
                        ))
                    } else {
                        connections.add(it)
                    }
                }
            }
            
            Result.success(connections)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateConnection(connection: Connection): Result<Connection> {
        return try {
            // Use the connection's id as the document ID
            connectionsCollection.document(connection.id).set(connection).await()
            Result.success(connection)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun addPostToConnection(connectionId: String, postId: String, isUser1: Boolean): Result<Boolean> {
        // isUser1 names the side as stored in the document. That may be the opposite of the side
        // shown by a normalized Connection from getUserConnections.
        val fieldToUpdate = if (isUser1) "postsUser1" else "postsUser2"
        
        return try {
            // update fails when the document does not exist. arrayUnion adds postId only if it is
            // absent, so repeating the call leaves the array unchanged.
            connectionsCollection.document(connectionId)
                .update(fieldToUpdate, FieldValue.arrayUnion(postId))
                .await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun getUserFriends(userId: String): Result<List<FirestoreUser>> {
        try {
            println("DEBUG_WIDGET: getUserFriends called for user ID: $userId")
            
            // First try to get connections
            println("DEBUG_WIDGET: Getting connections for user ID: $userId")
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                println("DEBUG_WIDGET: Failed to get user connections: ${connectionsResult.exceptionOrNull()?.message ?: "Unknown error"}")
                // The original exception is passed on when there is one. A generic exception is
                // created only as a fallback.
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            
            val connections = connectionsResult.getOrNull() ?: emptyList()
            println("DEBUG_WIDGET: Found ${connections.size} connections for user ID: $userId")
            
            // Extract friend IDs from connections
            val friendIds = mutableSetOf<String>()
            // Every fetched connection holds userId on one side, swapped or not. The set collapses
            // a friend reached through several connections into one id.
            connections.forEach { connection ->
                when {
                    connection.user1Id == userId -> friendIds.add(connection.user2Id)
                    connection.user2Id == userId -> friendIds.add(connection.user1Id)
                }
            }
            
            println("DEBUG_WIDGET: Extracted ${friendIds.size} friend IDs from connections")
            
            // If no friends found through connections, return empty list
            if (friendIds.isEmpty()) {
                println("DEBUG_WIDGET: No friends found for user ID: $userId")
                return Result.success(emptyList())
            }
            
            // Fetch user details for each friend
            val friends = mutableListOf<FirestoreUser>()
            // A friend whose lookup fails or returns null is logged and skipped instead of failing
            // the whole result. Order follows first appearance in the connections.
            for (friendId in friendIds) {
                println("DEBUG_WIDGET: Fetching user details for friend ID: $friendId")
                val userResult = getUserById(friendId)
                if (userResult.isSuccess) {
                    val user = userResult.getOrNull()
                    if (user != null) {
                        println("DEBUG_WIDGET: Successfully fetched user: ${user.userName} (${user.uid})")
                        friends.add(user)
                    } else {
                        println("DEBUG_WIDGET: User not found for ID: $friendId")
                    }
                } else {
                    println("DEBUG_WIDGET: Failed to fetch user for ID: $friendId - ${userResult.exceptionOrNull()?.message}")
                }
            }
            
            println("DEBUG_WIDGET: Returning ${friends.size} friends for user ID: $userId")
            return Result.success(friends)
        } catch (e: Exception) {
            println("DEBUG_WIDGET: Exception in getUserFriends: ${e.message}")
            e.printStackTrace()
            return Result.failure(e)
        }
    }
}
