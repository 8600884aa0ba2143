package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.FirestoreUser

class PeersRepositoryImpl (
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {
    private val TAG = "PeersRepositoryImpl"

    /**
     * True while a Firestore read for either method is in progress; each path resets it in a
     * finally block.
     */
    private val _isRefreshingUser = MutableStateFlow(false)

    override suspend fun getUserById(userId: String): Flow<FirestoreUser?> {
        Log.d(TAG, "Getting user by ID: $userId")

        return flow {
            // Serve the locally cached user first
            emitAll(database.userDao().getUserById(userId).map { userEntity ->
                userEntity?.toFirestoreUser()
            })

            _isRefreshingUser.value = true
            try {
                val result = firestoreService.getUserById(userId)
                if (result.isSuccess) {
                    result.getOrNull()?.let { user ->
                        withContext(Dispatchers.IO) {
                            database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                        }
                    }
                }
                // A failed Result is logged here; exceptions thrown by the call go to the catch
                // below.
                result.exceptionOrNull()?.let { e ->
                    Log.e(TAG, "Error refreshing user: ${e.message}", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing user: ${e.message}", e)
            } finally {
                _isRefreshingUser.value = false
            }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun refreshUserById(userId: String): Boolean {
        Log.d(TAG, "Refreshing user by ID: $userId")
        try {
            _isRefreshingUser.value = true
            val result = firestoreService.getUserById(userId)
            if (result.isSuccess) {
                result.getOrNull()?.let { user ->
                    database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                    return true
                }
            } else {
                Log.e(TAG, "Error refreshing user: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing user: ${e.message}", e)
        } finally {
            _isRefreshingUser.value = false
        }
        // Also returned when Firestore succeeds with a null user.
        return false
    }

    override suspend fun createOrUpdateUser(user: FirestoreUser): Boolean {
        Log.d(TAG, "Creating or updating user: ${user.uid}")
        try {
            // First, check if user exists
            val existingUser = firestoreService.getUserById(user.uid).getOrNull()

            // If user exists, update; otherwise, create
            val result = if (existingUser != null) {
                firestoreService.updateUser(user)
            } else {
                firestoreService.createUser(user)
            }

            // Room is written only after the remote write succeeds, so the cache never holds a
            // user Firestore rejected.
            if (result.isSuccess) {
                database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating/updating user: ${e.message}", e)
        }
        // Reached when the write fails or anything throws; a failed lookup alone does not return
        // false.
        return false
    }
}
