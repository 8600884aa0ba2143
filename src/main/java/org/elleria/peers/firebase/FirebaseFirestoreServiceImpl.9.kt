package org.elleria.peers.firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.tasks.await
import kotlinx.datetime.Clock
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Invite

/**
 * Firestore-backed invite handling, reading and writing the "inviteCodes" collection.
 */
class FirebaseFirestoreServiceImpl : FirebaseFirestoreService {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val inviteCodesCollection: CollectionReference = db.collection("inviteCodes")

    /**
     * 26 letters plus 10 digits make 36 symbols, so six characters give 36^6 = 2,176,782,336
     * possible codes.
     */
    private val charPool = ('A'..'Z') + ('0'..'9')

    /**
     * SecureRandom makes the codes hard to predict; the Kotlin wrapper lets it feed
     * charPool.random.
     */
    private val codeRandom: Random = SecureRandom().asKotlinRandom()

    /**
     * Returns true when a connection is created, already exists for a friend invite, or gets the
     * post added. Every failure is logged and reported as false, never thrown.
     */
    override suspend fun processInvite(invite: Invite): Boolean {
       println("DEBUG_FIRESTORE_INVITE: Processing invite - userId: ${invite.userId}, postId: ${invite.postId}")
        val currentUserId = Firebase.auth.currentUser?.uid
        // With no signed-in user nothing is written.
        if (currentUserId == null) {
            println("DEBUG_FIRESTORE_INVITE: Current user ID is null")
            return false
        }
        println("DEBUG_FIRESTORE_INVITE: Current user ID: $currentUserId")

        // Check if a connection between these users already exists
        val connectionResult = getConnectionByUsers(currentUserId, invite.userId)
        // A failed lookup aborts instead of being treated as "no connection", which could create a
        // duplicate connection.
        if (connectionResult.isFailure) {
            val exception = connectionResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to get connection: ${exception?.message}")
            return false
        }

        val existingConnection = connectionResult.getOrNull()
        if (existingConnection == null) {
            println("DEBUG_FIRESTORE_INVITE: No existing connection found, creating new connection")
            // Create new connection
            val currentUserResult = getUserById(currentUserId)
            if (currentUserResult.isFailure) {
                val exception = currentUserResult.exceptionOrNull()
                println("DEBUG_FIRESTORE_INVITE: Failed to get current user: ${exception?.message}")
                return false
            }

            val currentUser = currentUserResult.getOrNull()
            if (currentUser == null) {
                println("DEBUG_FIRESTORE_INVITE: Current user data is null")
                return false
            }

            // Only an empty name falls back to "User"; a blank one of spaces is kept.
            val currentUserName = currentUser.userName.ifEmpty { "User" }
            println("DEBUG_FIRESTORE_INVITE: Creating connection between $currentUserName and ${invite.userName}")
            // The inviter becomes user 1 and the current user becomes user 2
            val connection = Connection(
                "",
                invite.userId,
                invite.userName,
                if (invite.postId != null) listOf(invite.postId) else emptyList(),
                currentUserId,
                currentUserName,
                emptyList(),
                Clock.System.now().toEpochMilliseconds(),
                Clock.System.now().toEpochMilliseconds()
            )

            val createConnectionResult = createConnection(connection)
            if (createConnectionResult.isSuccess) {
                println("DEBUG_FIRESTORE_INVITE: Successfully created new connection")
                return true
            }
            val exception = createConnectionResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to create connection: ${exception?.message}")
            return false
        } else {
            // Update existing connection with the new post if provided
            println("DEBUG_FIRESTORE_INVITE: Found existing connection: ${existingConnection.id}")
            // Friend invites don't have a postId
            if (invite.postId == null) {
                // Nothing is written here, but the invite still counts as handled.
                println("DEBUG_FIRESTORE_INVITE: Friend invite - connection already exists, no post to add")
                return true
            }
            // Proceed with adding a post for post invites
            println("DEBUG_FIRESTORE_INVITE: Adding post ${invite.postId} to existing connection")
            // True when the inviter holds the user-1 slot of the stored connection.
            val isCurrentUserUser1 = existingConnection.user1Id == invite.userId
            val addPostResult = addPostToConnection(existingConnection.id, invite.postId, isCurrentUserUser1)

            if (addPostResult.isSuccess) {
                println("DEBUG_FIRESTORE_INVITE: Successfully added post to existing connection")
                return true
            }
            val exception = addPostResult.exceptionOrNull()
            println("DEBUG_FIRESTORE_INVITE: Failed to add post to connection: ${exception?.message}")
            return false
        }
    }

    override suspend fun getInviteCodeDetails(inviteCode: String): Result<Invite> {
        return try {
            val docRef = inviteCodesCollection.document(inviteCode)
            val docSnapshot = docRef.get().await()

            if (docSnapshot.exists()) {
                val invite = docSnapshot.toObject(Invite::class.java)
                if (invite != null) {
                    Result.success(invite)
                } else {
                    // The document exists but could not be mapped onto Invite.
                    Result.failure(Exception("Invalid invite code data"))
                }
            } else {
                Result.failure(Exception("Invite code not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteInviteCode(inviteCode: String): Result<Boolean> {
        return try {
            val docRef = inviteCodesCollection.document(inviteCode)
            // Firestore reports success when deleting a document that does not exist, so this
            // returns true either way.
            docRef.delete().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun generateUniqueInviteCode(): String {
        val maxAttempts = 10
        var attempts = 0

        // At most 10 reads; each attempt draws a fresh code.
        while (attempts < maxAttempts) {
            // Generate a 6-character alphanumeric code
            val code = (1..6)
                .map { charPool.random(codeRandom) }
                .joinToString("")

            // Check if this code already exists
            val docSnapshot = inviteCodesCollection.document(code).get().await()

            // A code is free only when no document uses it as its id.
            if (!docSnapshot.exists()) {
                // This code is unique
                return code
            }

            attempts++
        }

        // If we couldn't generate a unique code after maxAttempts, throw an exception
        throw Exception("Failed to generate a unique invite code after $maxAttempts attempts")
    }
}
