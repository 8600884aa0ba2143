package org.elleria.peers.data.repository

import android.util.Log
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.UsernameDocumentEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.UsernameDocument

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {

    private val TAG = "PeersRepositoryImpl"

    /**
     * Update user device tokens
     */
    override suspend fun updateUserDeviceTokens(userId: String, deviceTokens: List<String>): Boolean {
        Log.d(TAG, "Updating device tokens for user: $userId")
        
        // Exceptions thrown by Firestore or the DAO are logged and reported as false rather than
        // propagated.
        return try {
            // Use firestoreService to update each device token
            var success = true
            // The loop does not stop at a failed token, so every token is attempted. One failure
            // is enough to make the result false and skip the local write.
            for (token in deviceTokens) {
                val result = firestoreService.updateUserDeviceToken(userId, token)
                if (result.isFailure) {
                    success = false
                    Log.e(TAG, "Error updating device token: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
                }
            }
            
            // Update the local database if the Firestore update was successful
            if (success) {
                // The local row is written only after every token succeeded. An empty list leaves
                // success true, so the local tokens are replaced with an empty list.
                database.userDao().updateUserDeviceTokens(userId, deviceTokens)
            }
            
            success
        } catch (e: Exception) {
            Log.e(TAG, "Error updating device tokens: ${e.message}", e)
            false
        }
    }

    /**
     * Update user widget status
     */
    override suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Result<Boolean> {
        Log.d(TAG, "Updating widget status for user: $userId to $enabled")
        
        return try {
            // Use firestoreService to update the widget status
            val result = firestoreService.updateWidgetStatus(userId, enabled)
            
            // A success holding false is returned as is but leaves the local database untouched.
            // getOrThrow cannot throw here because isSuccess was checked.
            if (result.isSuccess) {
                // Update the local database only if Firestore reported the update
                if (result.getOrThrow()) {
                    database.userDao().updateWidgetStatus(userId, enabled)
                }
            } else {
                Log.e(TAG, "Error updating widget status: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
            }
            
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget status: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Create a username document for username management
     */
    override suspend fun createUsernameDocument(document: UsernameDocument): Result<UsernameDocument> {
        Log.d(TAG, "Creating username document: ${document.username}")
        
        return try {
            // Use the FirebaseFirestoreService to create the username document
            val result = firestoreService.createUsernameDocument(document)
            
            // If successful, store in local database
            if (result.isSuccess) {
                val createdDocument = result.getOrThrow()
                // The document returned by Firestore is stored, not the argument, so any fields
                // the service filled in are kept locally.
                database.usernameDao().insertUsernameDocument(UsernameDocumentEntity.fromUsernameDocument(createdDocument))
            }
            
            // If the local insert throws, the caller gets a failure even though the Firestore
            // document already exists.
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error creating username document: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Check if a username is already taken
     * @param username The username to check
     * @return always false
     */
    override suspend fun isUsernameTaken(username: String): Boolean {
        return false
    }

    /**
     * Create a username
     * @param username The username to create
     * @param userId The user ID to associate with the username
     * @return true if the username was created successfully, false otherwise
     */
    override suspend fun createUsername(username: String, userId: String): Boolean {
        Log.d(TAG, "Creating username: $username for user: $userId")
        
        return try {
            // Create a username document
            val usernameDocument = UsernameDocument(
                username = username,
                userId = userId
            )
            
            // Use the FirebaseFirestoreService to create the username document
            val result = firestoreService.createUsernameDocument(usernameDocument)
            
            // If successful, store in local database
            if (result.isSuccess) {
                // This stores the locally built document, not whatever the service returned.
                database.usernameDao().insertUsernameDocument(UsernameDocumentEntity.fromUsernameDocument(usernameDocument))
                true
            } else {
                Log.e(TAG, "Error creating username: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating username: ${e.message}", e)
            false
        }
    }
}
