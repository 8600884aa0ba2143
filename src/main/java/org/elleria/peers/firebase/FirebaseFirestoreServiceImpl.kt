package org.elleria.peers.firebase

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.datetime.Clock
import org.elleria.peers.models.FirestoreUser

class FirebaseFirestoreServiceImpl : FirebaseFirestoreService {
    private val firestore = FirebaseFirestore.getInstance()
    private val usersCollection = firestore.collection("Users")
    private val connectionsCollection = firestore.collection("connections")
    private val postsCollection = firestore.collection("posts")
    private val usernamesCollection = firestore.collection("usernames")
    private val inviteCodesCollection = firestore.collection("invite_codes")
    private val charPool = ('0'..'9').toList()

    override suspend fun createUser(user: FirestoreUser): Result<FirestoreUser> {
        return try {
            // A createdAt of 0 counts as unset and is stamped with the current epoch milliseconds.
            // Any non-zero value is kept as given.
            val userToSave = if (user.createdAt == 0L) {
                user.copy(createdAt = Clock.System.now().toEpochMilliseconds())
            } else {
                user
            }
            // set() replaces the whole document keyed by uid, so creating an existing user
            // overwrites it.
            usersCollection.document(user.uid).set(userToSave).await()
            println("Successfully created user in Firestore: ${user.uid}")
            Result.success(userToSave)
        } catch (e: Exception) {
            println("Error creating user in Firestore: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun getUserById(userId: String): Result<FirestoreUser?> {
        return try {
            val snapshot = usersCollection.document(userId).get().await()
            if (snapshot.exists()) {
                val user = snapshot.toObject(FirestoreUser::class.java)
                Result.success(user)
            } else {
                println("User not found in Firestore: $userId")
                Result.success(null)
            }
        } catch (e: Exception) {
            println("Error getting user from Firestore: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun updateUser(user: FirestoreUser): Result<FirestoreUser> {
        return try {
            // set() without merge replaces the entire stored document, so fields left at defaults
            // in user overwrite stored values.
            usersCollection.document(user.uid).set(user).await()
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getUserFriendsForWidget(userId: String): Result<List<FirestoreUser>> {
        println("DEBUG_WIDGET_FRIENDS: ========== getUserFriendsForWidget called for user ID: $userId ==========")
        return try {
            // First get all connections for this user
            println("DEBUG_WIDGET_FRIENDS: Getting connections for user ID: $userId")
            val connectionsResult = getUserConnections(userId)
            if (connectionsResult.isFailure) {
                val error = connectionsResult.exceptionOrNull()?.message ?: "Unknown error"
                println("DEBUG_WIDGET_FRIENDS: ❌ Failed to get user connections: $error")
                return Result.failure(connectionsResult.exceptionOrNull() ?: Exception("Failed to get user connections"))
            }
            val connections = connectionsResult.getOrNull() ?: emptyList()
            println("DEBUG_WIDGET_FRIENDS: Found ${connections.size} connections for user ID: $userId")
            // For each connection, extract the friend's information
            val friends = mutableListOf<FirestoreUser>()
            for ((index, connection) in connections.withIndex()) {
                println("DEBUG_WIDGET_FRIENDS: Processing connection #${index + 1}: ${connection.id}")
                println("DEBUG_WIDGET_FRIENDS:   - User1: ${connection.user1Id} (${connection.user1Name})")
                println("DEBUG_WIDGET_FRIENDS:   - User2: ${connection.user2Id} (${connection.user2Name})")
                // Each friend carries only uid and name from the connection; the other fields are
                // blank, zero or false, so these objects must not be written back as full users.
                // Duplicate connections give duplicate friends.
                if (connection.user1Id == userId) {
                    friends.add(FirestoreUser(
                        connection.user2Id,
                        connection.user2Name,
                        "",
                        "",
                        0L,
                        0L,
                        emptyList(),
                        false
                    ))
                    println("DEBUG_WIDGET_FRIENDS: ✅ Added friend from user2: ${connection.user2Name} (${connection.user2Id})")
                } else if (connection.user2Id == userId) {
                    friends.add(FirestoreUser(
                        connection.user1Id,
                        connection.user1Name,
                        "",
                        "",
                        0L,
                        0L,
                        emptyList(),
                        false
                    ))
                    println("DEBUG_WIDGET_FRIENDS: ✅ Added friend from user1: ${connection.user1Name} (${connection.user1Id})")
                } else {
                    println("DEBUG_WIDGET_FRIENDS: ⚠️ User $userId not found in connection ${connection.id}")
                }
            }
            println("DEBUG_WIDGET_FRIENDS: ========== Returning ${friends.size} friends for user ID: $userId ==========")
            friends.forEachIndexed { index, friend ->
                println("DEBUG_WIDGET_FRIENDS: Friend #${index + 1}: ${friend.userName} (${friend.uid})")
            }
            Result.success(friends)
        } catch (e: Exception) {
            println("DEBUG_WIDGET_FRIENDS: ❌ Exception in getUserFriendsForWidget: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    private val fcmTokensCollection = firestore.collection("fcm_tokens")

    /**
     * The write is not awaited, so this returns success(true) once the write has started. A failed
     * write only reaches the failure listener's log, never the Result.
     */
    override suspend fun updateUserDeviceToken(userId: String, token: String): Result<Boolean> {
        return try {
            fcmTokensCollection.document(userId).set(mapOf("token" to token))
                .addOnSuccessListener {
                    println("FCM token stored successfully for user: $userId")
                }
                .addOnFailureListener { e ->
                    println("Error storing FCM token: ${e.message}")
                }
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Result<Boolean> {
        return try {
            // update() fails if the document does not exist, so this never creates a user record;
            // that case returns a failure.
            usersCollection.document(userId).update("widgetEnabled", enabled).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
