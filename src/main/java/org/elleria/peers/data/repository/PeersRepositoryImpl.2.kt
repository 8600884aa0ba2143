package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post

class PeersRepositoryImpl (
    private val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {
     val TAG = "PeersRepositoryImpl"
    
    // Repository scope for background refresh operations
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // Refresh state management
    private val _isRefreshingConnections = MutableStateFlow(false)
    private val _isRefreshingPosts = MutableStateFlow(false)
    private val _refreshError = MutableStateFlow<String?>(null)
    

    private val MAX_RETRY_ATTEMPTS = 3
    private val RETRY_DELAY_MS = 1000L

    override fun getPostsSharedWithUserFromConnections(userId: String): Flow<List<Post>> {
        logCacheTest("SHARED_POSTS", "getPostsSharedWithUserFromConnections called for user: $userId")
        
        // Start background refresh with retry logic
        coroutineScope.launch {
            // Every call launches another refresh in the repository scope, independent of whether
            // the returned Flow is collected.
            refreshSharedPostsWithRetry(userId)
        }
        
        // Combine connections and all posts to get shared posts
        return combine(
            database.connectionDao().getUserConnections(userId),
            database.postDao().getAllPosts()
        ) { connections, allPosts ->
            logCacheTest("SHARED_POSTS", "Combining ${connections.size} connections with ${allPosts.size} total posts")
            
            // Collect all unique post IDs that are shared with this user
            val sharedPostIds = mutableSetOf<String>()
            
            // A connection where userId matches neither side adds nothing. If both ids equal
            // userId, only the user1Id branch runs.
            connections.forEach { connection ->
                when (userId) {
                    connection.user1Id -> {
                        // User1 sees user2's posts
                        sharedPostIds.addAll(connection.postsUser2)
                    }
                    connection.user2Id -> {
                        // User2 sees user1's posts  
                        sharedPostIds.addAll(connection.postsUser1)
                    }
                }
            }
            
            logCacheTest("SHARED_POSTS", "Found ${sharedPostIds.size} shared post IDs")
            
            // Filter posts that are shared with this user
            if (sharedPostIds.isEmpty()) {
                // With no shared ids, every emission is the same empty list, so
                // distinctUntilChanged passes only the first one.
                emptyList()
            } else {
                // Shared ids with no matching local post are dropped. The result is newest first
                // by createdAt.
                allPosts
                    .filter { post -> sharedPostIds.contains(post.id) }
                    .map { it.toPost() }
                    .sortedByDescending { it.createdAt }
                    .also { posts ->
                        logCacheTest("SHARED_POSTS", "Returning ${posts.size} shared posts")
                    }
            }
        }
        .distinctUntilChanged()
        .onEach { posts ->
            logCacheTest("SHARED_POSTS", "Final Flow emitting ${posts.size} shared posts to ViewModel")
        }
        .flowOn(Dispatchers.IO)
    }
    
    /**
     * Retry mechanism for shared posts refresh
     */
    private suspend fun refreshSharedPostsWithRetry(userId: String) {
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                _isRefreshingPosts.value = true
                // The error is cleared at the start of every attempt and set only on the last one.
                // An earlier failure that later succeeds therefore leaves no error behind. Posts
                // and connections refreshes share this field, so either one can overwrite the
                // other's message.
                _refreshError.value = null
                
                //need to fetch the connections from Firebase first

                refreshConnectionsFromFirebase(userId)

                // Fetch shared posts from Firebase
                val result = firestoreService.getPostsSharedWithUserFromConnections(userId)
                // fold and repeat are inline, so the return in onSuccess leaves the whole function
                // and skips every later attempt. A failure falls through to the backoff and the
                // next attempt.
                result.fold(
                    onSuccess = { sharedPosts ->
                        // Incremental update
                        updatePostsIncrementally(sharedPosts)
                        _isRefreshingPosts.value = false
                        return // Success, exit retry loop
                    },
                    onFailure = { exception ->
                        Log.e(TAG, "Shared posts refresh attempt ${attempt + 1} failed: ${exception.message}")
                        if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                            _refreshError.value = "Failed to refresh shared posts: ${exception.message}"
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception in shared posts refresh: ${e.message}")
                // Only the final attempt records the error. Earlier exceptions are logged and
                // retried.
                if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Error refreshing shared posts: ${e.message}"
                }
            }
            
            // Linear backoff before retry
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                // The wait grows linearly: 1000 ms after the first failure and 2000 ms after the
                // second. There is no wait after the last attempt, so at most 3000 ms is spent
                // waiting.
                delay(RETRY_DELAY_MS * (attempt + 1))
            }
        }
        
        // This is reached only after all attempts fail. Success clears the flag before returning.
        _isRefreshingPosts.value = false
    }

    override suspend fun getUserConnectionsWithCaching(userId: String): Flow<List<Connection>> {
        Log.d(TAG, "Getting user connections with caching for user: $userId")
        
        // Start background refresh with retry logic
        coroutineScope.launch {
            refreshConnectionsWithRetry(userId)
        }
        
        // Return cached data immediately
        return database.connectionDao().getUserConnections(userId)
            .map { entities -> entities.map { it.toConnection() } }
            .flowOn(Dispatchers.IO)
    }
    
    /**
     * Retry mechanism for connection refresh
     */
    private suspend fun refreshConnectionsWithRetry(userId: String) {
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                _isRefreshingConnections.value = true
                _refreshError.value = null
                
                // Fetch connections from Firebase
                refreshConnectionsFromFirebase(userId)
                // Reaching this line without an exception counts as success.
                _isRefreshingConnections.value = false
                return // Success, exit retry loop
                
            } catch (e: Exception) {
                Log.e(TAG, "Connection refresh attempt ${attempt + 1} failed: ${e.message}")
                if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Failed to refresh connections: ${e.message}"
                }
            }
            
            // Linear backoff before retry
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                delay(RETRY_DELAY_MS * (attempt + 1))
            }
        }
        
        _isRefreshingConnections.value = false
    }
}
