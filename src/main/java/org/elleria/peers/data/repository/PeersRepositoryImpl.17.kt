package org.elleria.peers.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.firebase.FirebaseFirestoreService

class PeersRepositoryImpl(
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
    private val _isRefreshingConnections: MutableStateFlow<Boolean>,
    private val _refreshError: MutableStateFlow<String?>,
) : PeersRepository {

    private val MAX_RETRY_ATTEMPTS = 3
    private val RETRY_DELAY_MS = 1000L

    private suspend fun refreshUserFriendsWithRetry(userId: String) {
        var attempts = 0
        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                firestoreService.getUserFriends(userId)
                    .onSuccess { remoteFriends ->
                        remoteFriends.forEach { friend ->
                            database.userDao().insertUser(UserEntity.fromFirestoreUser(friend))
                        }
                        logCacheTest("USER_FRIENDS_REFRESH", "Cached ${remoteFriends.size} friends")
                        // onSuccess is inline, so this return exits the whole function and ends
                        // the retry loop after the first successful fetch.
                        return
                    }
                    .onFailure { error ->
                        logCacheTest("USER_FRIENDS_REFRESH", "Attempt ${attempts + 1} failed: ${error.message}")
                    }
            } catch (e: Exception) {
                logCacheTest("USER_FRIENDS_REFRESH", "Exception in attempt ${attempts + 1}: ${e.message}")
            }

            attempts++
            if (attempts < MAX_RETRY_ATTEMPTS) {
                // Waits 1000 ms after the first failure and 2000 ms after the second; there is no
                // wait after the last attempt.
                delay(RETRY_DELAY_MS * attempts) // Linear backoff
            }
        }
    }

    private suspend fun refreshConversationWithRetry(connectionId: String) {
        var attempts = 0

        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                _isRefreshingConnections.value = true
                // Each attempt starts by clearing the previous error.
                _refreshError.value = null
                logCacheTest("CONVERSATION_REFRESH", "Refreshing conversation for connection: $connectionId")

                // A null connection counts as neither success nor failure: the loop moves on to
                // the next attempt and sets no error.
                firestoreService.getConnectionById(connectionId)
                    .onSuccess { connection ->
                        if (connection != null) {
                            // Use the existing updateConnectionsIncrementally method
                            updateConnectionsIncrementally(connection.user1Id, listOf(connection))

                            // Refresh posts
                            val postIds = connection.postsUser1 + connection.postsUser2
                            postIds.forEach { postId ->
                                try {
                                    // A post that fails to load is skipped, so one bad post does
                                    // not fail the whole conversation refresh.
                                    firestoreService.getPostById(postId).getOrNull()?.let { post ->
                                        database.postDao().insertPost(PostEntity.fromPost(post))
                                    }
                                } catch (e: Exception) {
                                    logCacheTest("CONVERSATION_REFRESH", "Error refreshing post $postId: ${e.message}")
                                }
                            }
                            logCacheTest("CONVERSATION_REFRESH", "Successfully refreshed conversation")
                            // This non-local return leaves the function from inside the lambda, so
                            // no further attempts run once a conversation is stored.
                            return
                        }
                    }
                    .onFailure { error ->
                        logCacheTest("CONVERSATION_REFRESH", "Attempt ${attempts + 1} failed: ${error.message}")
                        // The error is published only on the final attempt, so earlier failures
                        // that a retry recovers from never reach the UI.
                        if (attempts == MAX_RETRY_ATTEMPTS - 1) {
                            _refreshError.value = "Failed to refresh conversation: ${error.message}"
                        }
                    }
            } catch (e: Exception) {
                logCacheTest("CONVERSATION_REFRESH", "Exception in attempt ${attempts + 1}: ${e.message}")
                if (attempts == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Error refreshing conversation: ${e.message}"
                }
            }

            attempts++
            if (attempts < MAX_RETRY_ATTEMPTS) delay(RETRY_DELAY_MS * attempts)
        }
        _isRefreshingConnections.value = false
    }

    override suspend fun clearAllUserData() {
        withContext(Dispatchers.IO) {
            try {
                // Clear all local database data within a transaction
                database.runInTransaction {
                    // The clear runs in one transaction, so it either removes everything or
                    // nothing.
                    clearAllUserDataTransaction()
                }

                // Debug: Verify database is actually empty
                val stats = getDatabaseStats()
                println("DEBUG_SIGNOUT: Database stats after clear: $stats")

                println("DEBUG_SIGNOUT: Repository data cleared successfully")

            } catch (e: Exception) {
                // Errors are logged and not rethrown, so the caller never sees a failed clear.
                println("DEBUG_SIGNOUT: Error clearing database: ${e.message}")
            }
        }
    }
}
