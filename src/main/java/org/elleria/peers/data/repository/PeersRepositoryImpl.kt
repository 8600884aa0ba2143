/*
 * Caches users, posts, connections, comments and reactions in the local database and keeps them in
 * step with Firestore. Most read methods return a Flow over database queries and also start a
 * Firestore fetch in the shared repository scope. Some start that fetch when the method is called
 * and others each time the returned flow is collected. The fetched data is written into the
 * tables, so the same Flow emits again. Most write methods call Firestore first and copy the
 * returned value into the cache only on success, and the diff helpers compare cached and remote
 * rows by id, changing only what differs. Four shared StateFlows report refresh progress and the
 * last failure of a retry loop.
 */
package org.elleria.peers.data.repository

import android.util.Log
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.datetime.Clock
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.data.local.db.entities.UserEntity
import org.elleria.peers.data.local.db.entities.UsernameDocumentEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.UsernameDocument

/**
 * Repository over the local database and Firestore. Failures are logged and reported as false or
 * null rather than thrown.
 *
 * Local-first: each observe call returns the cached table as a Flow and starts a network refresh
 * in the repository's scope, so refreshes outlive the caller's collection. Network results are
 * written back into the database rather than emitted directly.
 */
class PeersRepositoryImpl(
    internal val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService
) : PeersRepository {

    // Add a log tag for easier debugging
     val TAG = "PeersRepositoryImpl"

    // Repository scope for background refresh operations
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // StateFlows to track data refresh operations
    private val _isRefreshingUser = MutableStateFlow(false)
    /**
     * Progress flags for refreshes. Several paths write the same flag: the posts flag is set by
     * refreshUserPostsWithRetry, refreshSharedPostsWithRetry, getPostsSharedWithUser,
     * refreshPostById and refreshPostDetailsWithRetry. Whichever of them finishes last decides the
     * value, so false does not mean every refresh of that kind has ended.
     */
    private val _isRefreshingConnections = MutableStateFlow(false)
    private val _isRefreshingPosts = MutableStateFlow(false)
    /**
     * Holds the message from the final failed attempt of a retry loop. The loops that set it also
     * clear it to null at the start of each attempt, so a later attempt of any of them wipes an
     * earlier error.
     */
    private val _refreshError = MutableStateFlow<String?>(null)

    /**
     * Read-only views of the backing StateFlows, so callers cannot write them. Each new collector
     * gets the current value first, and equal consecutive values are not sent twice.
     */
    override val isRefreshingUser: Flow<Boolean> = _isRefreshingUser
    override val isRefreshingConnections: Flow<Boolean> = _isRefreshingConnections
    override val isRefreshingPosts: Flow<Boolean> = _isRefreshingPosts
    override val refreshError: Flow<String?> = _refreshError

    // Performance constants
    private val MAX_RETRY_ATTEMPTS = 3
    /**
     * The retry loops below make at most MAX_RETRY_ATTEMPTS tries. Before each next try they wait
     * RETRY_DELAY_MS times the number of tries made so far, so the wait grows linearly.
     */
    private val RETRY_DELAY_MS = 1000L


    /**
     * Sends every message twice: to Logcat at debug level under a tag built from the operation,
     * such as CACHE_TEST_POSTS, and to standard output with the same prefix.
     */
    internal fun logCacheTest(operation: String, message: String) {
        Log.d("CACHE_TEST_$operation", message)
        val logMessage = "CACHE_TEST_$operation: $message"
        println(logMessage)
    }

    /**
     * Returns the cached posts of userId. The retrying Firestore fetch starts the moment this is
     * called, not when the flow is collected. The fetch writes through updatePostsIncrementally,
     * which makes the database query emit again.
     */
    override fun getUserPosts(userId: String): Flow<List<Post>> {
        logCacheTest("POSTS", "getUserPosts called for user: $userId")
        
        // Start refresh in background
        coroutineScope.launch {
            refreshUserPostsWithRetry(userId)
        }

        // Return database flow with proper caching and update detection
        return database.postDao().getUserPosts(userId)
            .onEach { posts ->
                logCacheTest("POSTS", "Database Flow emitted ${posts.size} posts")
            }
            .map { entities ->
                entities.map { it.toPost() }
            }
            .distinctUntilChanged { old, new ->
                val isIdentical = old.size == new.size && old.zip(new).all { (oldPost, newPost) ->
                    oldPost.id == newPost.id && oldPost.updatedAt == newPost.updatedAt
                }
                // Two lists count as identical only if they have equal length and, position by
                // position, equal id and updatedAt. A change to another field that leaves
                // updatedAt alone is dropped, while the same posts in a new order are passed on.
                // Example: [a@10, b@20] followed by [a@10, b@25] differs at b, so the new list is
                // emitted.
                logCacheTest("POSTS", "Checking if identical: $isIdentical (old: ${old.size}, new: ${new.size})")
                isIdentical
            }
            .onEach { posts ->
                logCacheTest("POSTS", "Final Flow emitting ${posts.size} posts to ViewModel")
            }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Fetches the posts of userId from Firestore up to MAX_RETRY_ATTEMPTS times. A failed Result
     * and a thrown exception both count as a failed attempt, and refreshError is set only on the
     * last one. A success writes through updatePostsIncrementally and returns at once, clearing
     * the flag itself.
     */
    private suspend fun refreshUserPostsWithRetry(userId: String) {
        var currentAttempt = 0
        while (currentAttempt < MAX_RETRY_ATTEMPTS) {
            try {
                // Set at the start of every attempt and not cleared between attempts, so the flag
                // stays true across the waits.
                _isRefreshingPosts.value = true
                _refreshError.value = null
                println("CACHE_TEST_REFRESH: Starting refresh attempt ${currentAttempt + 1}")

                val remotePostsResult = firestoreService.getUserPosts(userId)
                // getOrNull gives null for a failed Result, so failures go to the elvis branch and
                // then fall through to the attempt counter.
                remotePostsResult.getOrNull()?.let { remotePosts ->
                    // Update database with the fetched posts
                    updatePostsIncrementally(remotePosts)
                    println("CACHE_TEST_REFRESH: Refresh completed successfully")
                    _isRefreshingPosts.value = false
                    return // Success, exit loop
                } ?: run {
                    // Handle error for this attempt
                    val error = remotePostsResult.exceptionOrNull()
                    if (error != null) {
                        println("CACHE_TEST_REFRESH: Attempt ${currentAttempt + 1} failed: ${error.message}")
                        if (currentAttempt == MAX_RETRY_ATTEMPTS - 1) {
                            _refreshError.value = "Failed to refresh posts: ${error.message}"
                        }
                    }
                }
            } catch (e: Exception) {
                println("CACHE_TEST_REFRESH: Exception in refresh attempt ${currentAttempt + 1}: ${e.message}")
                if (currentAttempt == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Error refreshing posts: ${e.message}"
                }
            }
            // Reached only after a failed attempt, because success returns from inside the try.
            currentAttempt++
            if (currentAttempt < MAX_RETRY_ATTEMPTS) {
                // Wait before retrying, with a linearly increasing delay
                delay(RETRY_DELAY_MS * currentAttempt)
            }
        }
        // Clears the flag after the final failure. refreshError was already set during that last
        // attempt.
        _isRefreshingPosts.value = false
        println("CACHE_TEST_REFRESH: Refresh process completed, loading state reset")
    }

    /**
     * Switches to Dispatchers.IO, builds PeersRepositoryImplUpdatePostsIncrementally2 with the
     * remote list and this repository, and invokes it at once.
     */
    private suspend fun updatePostsIncrementally(remotePosts: List<Post>) {
        logCacheTest("INCREMENTAL", "Starting incremental update with ${remotePosts.size} remote posts")
        withContext(Dispatchers.IO) {
            PeersRepositoryImplUpdatePostsIncrementally2(remotePosts, this@PeersRepositoryImpl)()
        }
    }

    /**
     * Reports a change when updatedAt, storageUrl or sharedWith differ; other fields such as
     * ownerUsername are not compared. updatePostSharedWith changes both sharedWith and updatedAt,
     * so its edits are caught on either count.
     */
    internal fun hasPostChanged(cachedPost: Post, remotePost: Post): Boolean {
        // Compare relevant fields to determine if post has changed
        return cachedPost.updatedAt != remotePost.updatedAt ||
                cachedPost.storageUrl != remotePost.storageUrl ||
                cachedPost.sharedWith != remotePost.sharedWith
    }

    /**
     * Builds the shared feed locally from two tables, so it emits again whenever the connections
     * of this user or any cached post change. The retrying refresh starts at call time and fetches
     * connections before it fetches the shared posts.
     */
    override fun getPostsSharedWithUserFromConnections(userId: String): Flow<List<Post>> {
        logCacheTest("SHARED_POSTS", "getPostsSharedWithUserFromConnections called for user: $userId")
        
        // Start background refresh with retry logic
        coroutineScope.launch {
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
            
            // The user sees the other side's list: as user1 the posts in postsUser2, as user2
            // those in postsUser1. A connection that names userId on neither side adds nothing.
            // The when branches are checked in order, so user1Id wins if both ids match. Example:
            // userId equals user2Id and postsUser1 is [p1, p2], so p1 and p2 are added.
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
                // Skips the filter pass over every cached post when nothing is shared.
                emptyList()
            } else {
                // The set removes ids that are shared through more than one connection. Shared
                // posts not yet cached are left out until a refresh inserts them, and the newest
                // createdAt comes first.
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
        // repeat takes an inline lambda, so the return inside onSuccess leaves the whole function,
        // not just this attempt. Connections are refreshed first. A failure there throws out of
        // refreshConnectionsFromFirebase, lands in the catch below and uses up the attempt before
        // any shared posts are requested.
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                _isRefreshingPosts.value = true
                _refreshError.value = null
                
                //need to fetch the connections from Firebase first

                refreshConnectionsFromFirebase(userId)

                // Fetch shared posts from Firebase
                val result = firestoreService.getPostsSharedWithUserFromConnections(userId)
                // fold is inline too, which lets onSuccess call the suspending
                // updatePostsIncrementally and return from the function.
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
                if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                    _refreshError.value = "Error refreshing shared posts: ${e.message}"
                }
            }
            
            // Linear backoff before retry
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                // attempt counts from 0 here, so adding one gives the same waits as the
                // while-based loops.
                delay(RETRY_DELAY_MS * (attempt + 1))
            }
        }
        
        // Only reached when every attempt failed.
        _isRefreshingPosts.value = false
    }

    /**
     * Starts the retrying connection refresh at call time and returns the cached rows right away.
     * The flow has no distinct check, so every table emission reaches the collector, even an
     * unchanged one.
     */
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
        // The refresh throws on any failure, so reaching the next step means the remote
        // connections were merged into the cache.
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                _isRefreshingConnections.value = true
                _refreshError.value = null
                
                // Fetch connections from Firebase
                refreshConnectionsFromFirebase(userId)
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

    /**
     * Turns a failed Result into a thrown exception, so callers handle network and cache errors
     * with one try/catch. On success the list is merged by updateConnectionsIncrementally.
     */
    private suspend fun refreshConnectionsFromFirebase(userId: String) {
        firestoreService.getUserConnections(userId)
            .onSuccess { remoteConnections ->
                updateConnectionsIncrementally(userId, remoteConnections)
            }
            .onFailure { exception -> throw exception }
    }

    /**
     * Diffs the cached connections of userId against the remote list by id. Ids found only
     * remotely are inserted. Ids on both sides are rewritten only when hasConnectionChanged says
     * so. Cached ids missing remotely are deleted. Example: cached {A, B} and remote {B with a new
     * updatedAt, C} insert B and C and delete A.
     */
    private suspend fun updateConnectionsIncrementally(userId: String, remoteConnections: List<Connection>) {
        withContext(Dispatchers.IO) {
            try {
                val cachedConnections = database.connectionDao().getUserConnectionsSuspend(userId)
                val cachedConnectionsMap = cachedConnections.associateBy { it.id }
                val connectionsToInsert = mutableListOf<ConnectionEntity>()
                val connectionsToDelete = mutableListOf<String>()

                // Identificar conexiones nuevas y modificadas
                remoteConnections.forEach { remoteConnection ->
                    val cachedEntity = cachedConnectionsMap[remoteConnection.id]
                    
                    if (cachedEntity == null) {
                        // Nueva conexión
                        connectionsToInsert.add(ConnectionEntity.fromConnection(remoteConnection))
                        Log.d(TAG, "New connection found: ${remoteConnection.id}")
                    } else {
                        // Verificar si la conexión fue modificada (comparar timestamps principalmente)
                        val cachedConnection = cachedEntity.toConnectionWithCommentsAndReactions()
                        if (hasConnectionChanged(cachedConnection, remoteConnection)) {
                            connectionsToInsert.add(ConnectionEntity.fromConnection(remoteConnection))
                            Log.d(TAG, "Modified connection found: ${remoteConnection.id}")
                        }
                    }

                    // Actualizar comentarios y reacciones de esta conexión
                    updateCommentsIncrementally(remoteConnection.comments)
                    // Comments and reactions are merged for every remote connection, changed or
                    // not. An empty reaction list makes updateReactionsIncrementally return
                    // without touching the cache, because it reads the post id from the list.
                    updateReactionsIncrementally(remoteConnection.reactions)
                }

                // Identificar conexiones eliminadas
                val remoteConnectionIds = remoteConnections.map { it.id }.toSet()
                // Only connections the DAO returned for userId are candidates, so cached
                // connections that belong to other users are not deleted here.
                cachedConnections.forEach { cachedEntity ->
                    if (!remoteConnectionIds.contains(cachedEntity.id)) {
                        connectionsToDelete.add(cachedEntity.id)
                        Log.d(TAG, "Deleted connection found: ${cachedEntity.id}")
                    }
                }

                // Aplicar cambios en la base de datos
                if (connectionsToInsert.isNotEmpty()) {
                    database.connectionDao().insertConnections(connectionsToInsert)
                    Log.d(TAG, "Inserted ${connectionsToInsert.size} connections")
                }

                if (connectionsToDelete.isNotEmpty()) {
                    // Each id is deleted in its own DAO call after the batch insert, outside any
                    // transaction, so observers can emit between the two steps.
                    connectionsToDelete.forEach { connectionId ->
                        database.connectionDao().deleteConnection(connectionId)
                    }
                    Log.d(TAG, "Deleted ${connectionsToDelete.size} connections")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in incremental connection update: ${e.message}")
                // Rethrown after logging so that the retry loops count the attempt as failed.
                throw e
            }
        }
    }

    /**
     * Counts a connection as changed when updatedAt or either post list differs; the lists are
     * compared by content and order. Comments and reactions are not compared because they are
     * merged separately on every pass.
     */
    private fun hasConnectionChanged(cached: Connection, remote: Connection): Boolean {
        return cached.updatedAt != remote.updatedAt ||
                cached.postsUser1 != remote.postsUser1 ||
                cached.postsUser2 != remote.postsUser2
    }

    /**
     * The fetch is launched inside the flow builder, so each collection of the returned flow
     * starts a new fetch in the repository scope. Cancelling the collector does not cancel that
     * fetch. The collector gets the cached user, or null until one is stored, and the fetched user
     * arrives through the same query.
     */
    override suspend fun getUserById(userId: String): Flow<FirestoreUser?> {
        Log.d(TAG, "Getting user by ID: $userId")

        return flow {
            coroutineScope.launch {
                _isRefreshingUser.value = true
                try {
                    val result = firestoreService.getUserById(userId)
                    // A success that holds null stores nothing. A failure is only logged.
                    if (result.isSuccess) {
                        result.getOrNull()?.let { user ->
                            withContext(Dispatchers.IO) {
                                database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                            }
                        }
                    }
                    result.exceptionOrNull()?.let { e ->
                        Log.e(TAG, "Error refreshing user: ${e.message}", e)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing user: ${e.message}", e)
                } finally {
                    _isRefreshingUser.value = false
                }
            }

            // Serve the locally cached user first
            emitAll(database.userDao().getUserById(userId).map { userEntity ->
                userEntity?.toFirestoreUser()
            })
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Returns true only when Firestore gives a non-null user and it is stored; a failure and a
     * success that holds null both return false. finally clears the flag on every path, including
     * the early return.
     */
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
        return false
    }

    /**
     * Chooses update or create from a lookup whose failure also gives null, so a failed lookup
     * leads to createUser. The local row is written from the argument, not from a value Firestore
     * returns, and only when the remote write succeeds.
     */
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

            if (result.isSuccess) {
                database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating/updating user: ${e.message}", e)
        }
        return false
    }

    /**
     * Update user device tokens
     */
    override suspend fun updateUserDeviceTokens(userId: String, deviceTokens: List<String>): Boolean {
        Log.d(TAG, "Updating device tokens for user: $userId")
        
        return try {
            // Use firestoreService to update each device token
            var success = true
            // Each token is sent in its own call, and the loop keeps going after failures; earlier
            // calls are not undone. The local list is replaced only when every call succeeded. An
            // empty list makes no calls, returns true and stores an empty list.
            for (token in deviceTokens) {
                val result = firestoreService.updateUserDeviceToken(userId, token)
                if (result.isFailure) {
                    success = false
                    Log.e(TAG, "Error updating device token: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
                }
            }
            
            // Update the local database if the Firestore update was successful
            if (success) {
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
            
            if (result.isSuccess) {
                // Update the local database only if Firestore reported the update
                if (result.getOrThrow()) {
                    database.userDao().updateWidgetStatus(userId, enabled)
                }
            } else {
                Log.e(TAG, "Error updating widget status: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
            }
            
            // The Firestore Result goes back to the caller unchanged, so a failure arrives as a
            // failed Result rather than false.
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
                // The local row is built from the document that Firestore returns, not from the
                // argument.
                val createdDocument = result.getOrThrow()
                database.usernameDao().insertUsernameDocument(UsernameDocumentEntity.fromUsernameDocument(createdDocument))
            }
            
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
                // Unlike createUsernameDocument, the row is built from the document created above.
                // The Result's value is ignored apart from its success.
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

    /**
     * Like getUserById, each collection launches its own fetch. A successful non-null result goes
     * to insertRemoteConnection, and a success that holds null leaves the cache alone. Failed
     * Results are not logged; only thrown exceptions are.
     */
    override suspend fun getConnectionById(connectionId: String): Flow<Connection?> {
        Log.d(TAG, "Getting connection by ID: $connectionId")

        // The network refresh runs beside the local flow, which never completes.
        return flow {
            coroutineScope.launch {
                // Try to refresh from network beside the cached data
                _isRefreshingConnections.value = true
                try {
                    val result = firestoreService.getConnectionById(connectionId)
                    if (result.isSuccess) {
                        result.getOrNull()?.let { connection ->
                            withContext(Dispatchers.IO) {
                                insertRemoteConnection(connection)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing connection: ${e.message}", e)
                } finally {
                    _isRefreshingConnections.value = false
                }
            }

            // First get the local data
            emitAll(database.connectionDao().getConnectionById(connectionId).map { entity -> entity?.toConnection() })
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun refreshConnectionById(connectionId: String): Boolean {
        return false
    }

    /**
     * Same shape as getConnectionById, but for the list of a user. The fetched list goes to
     * RefreshUserConnectionsLambda, which is invoked at once on Dispatchers.IO, and the collector
     * sees the cached rows mapped with toConnection.
     */
    override fun getUserConnections(userId: String): Flow<List<Connection>> {
        Log.d(TAG, "Getting connections for user: $userId")

        return flow {
            coroutineScope.launch {
                // Try to refresh from network beside the cached data
                _isRefreshingConnections.value = true
                try {
                    val result = firestoreService.getUserConnections(userId)
                    if (result.isSuccess) {
                        result.getOrNull()?.let { connections ->
                            withContext(Dispatchers.IO) {
                                RefreshUserConnectionsLambda(connections, this@PeersRepositoryImpl)()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing connections: ${e.message}", e)
                } finally {
                    _isRefreshingConnections.value = false
                }
            }

            // First get the local data
            emitAll(database.connectionDao().getUserConnections(userId).map { entities -> entities.map { it.toConnection() } })
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Suspending form of the refresh in getUserConnections. It waits for both the fetch and
     * insertUserConnections, so a caller can read the cache right after it returns. Errors are
     * logged, never thrown, and the flag is cleared in finally.
     */
    override suspend fun refreshUserConnections(userId: String) {
        Log.d(TAG, "Refreshing connections for user: $userId")
        try {
            _isRefreshingConnections.value = true
            val result = firestoreService.getUserConnections(userId)
            if (result.isSuccess) {
                result.getOrNull()?.let { connections ->
                    withContext(Dispatchers.IO) {
                        insertUserConnections(connections, this@PeersRepositoryImpl)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing connections: ${e.message}", e)
        } finally {
            _isRefreshingConnections.value = false
        }
    }

    override suspend fun refreshUserPosts(userId: String) {
    }

    override suspend fun refreshPostsSharedWithUser(userId: String) {
    }

    // Connection related methods
    override suspend fun createConnection(
        userId1: String,
        username1: String,
        userId2: String,
        username2: String
    ): Boolean {
        Log.d(TAG, "Creating connection between $userId1 and $userId2")
        try {
            // Both sides start with empty post lists, no comments and no reactions, under a random
            // UUID. createdAt and updatedAt come from two separate clock reads, so they can differ
            // by a millisecond.
            val connection = Connection(
                UUID.randomUUID().toString(),
                userId1,
                username1,
                emptyList<String>(),
                userId2,
                username2,
                emptyList<String>(),
                Clock.System.now().toEpochMilliseconds(),
                Clock.System.now().toEpochMilliseconds(),
                emptyList<Comment>(),
                emptyList<Reaction>()
            )

            val response = firestoreService.createConnection(connection)

            // getOrElse is inline, so return false leaves the function on failure. The cached row
            // is built from the connection that Firestore returns.
            val firestoreConnection = response.getOrElse {
                Log.e(TAG, "Error creating connection: ${it.message}", it)
                return false
            }

            val connectionEntity = ConnectionEntity.fromConnection(firestoreConnection)
            database.connectionDao().insertConnection(connectionEntity)

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error creating connection: ${e.message}", e)
            return false
        }
    }

    override suspend fun addPostToConnection(
        connectionId: String,
        postId: String,
        ownerId: String
    ): Boolean {
        Log.d(TAG, "Adding post $postId to connection $connectionId")
        try {
            // The connection is read from Firestore, not the cache, so the side chosen below
            // follows the remote user ids.
            val connectionResponse = firestoreService.getConnectionById(connectionId)

            val connection = connectionResponse.getOrElse {
                Log.e(TAG, "Error getting connection: ${it.message}", it)
                return false
            }

            if (connection == null) {
                Log.e(TAG, "Connection not found: $connectionId")
                return false
            }

            // The post belongs to user 1 when its owner is the connection's first user
            val isUser1 = connection.user1Id == ownerId
            // isUser1 is true only for an exact match with user1Id. Any other ownerId, including
            // one not in the connection, is sent as false.
            val response = firestoreService.addPostToConnection(connectionId, postId, isUser1)
            
            val isSuccess = response.getOrElse {
                Log.e(TAG, "Error adding post to connection: ${it.message}", it)
                return false
            }

            // A success that holds false goes back as false without further calls.
            if (!isSuccess) {
                return false
            }

            // Get the updated connection
            refreshConnectionById(connectionId)
            
            return isSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Error adding post to connection: ${e.message}", e)
            return false
        }
    }

    /**
     * Each collection launches a fetch that gives a non-null post, with this repository, to
     * PostByIdSaver and runs it. No refreshing flag is touched, and the collector gets the cached
     * post or null.
     */
    override suspend fun getPostById(postId: String): Flow<Post?> {
        Log.d(TAG, "Getting post by ID: $postId")
        // The remote refresh runs beside the local flow, which never completes.
        return flow {
            coroutineScope.launch {
                // Refresh from remote beside the local data
                try {
                    val response = firestoreService.getPostById(postId)
                    if (response.isSuccess) {
                        val fetchedPost = response.getOrNull()
                        if (fetchedPost != null) {
                            withContext(Dispatchers.IO) {
                                PostByIdSaver(this@PeersRepositoryImpl, fetchedPost).run()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing post: ${e.message}", e)
                }
            }

            // Emit from local database first
            emitAll(database.postDao().getPostById(postId).map { it?.toPost() })
        }.flowOn(Dispatchers.IO)
    }

    /**
     * The posts to fetch are known only after the connections are refreshed, so the launched job
     * first waits for refreshUserConnections and then reads the connections back from the cache.
     * Each shared post is fetched in its own call. Posts that fail or come back null are dropped
     * by mapNotNull, and the rest go to insertSharedPosts.
     */
    override fun getPostsSharedWithUser(userId: String): Flow<List<Post>> {
        Log.d(TAG, "Getting posts shared with user: $userId")

        return flow {
            coroutineScope.launch {
                // Refresh the connections and the shared posts from the remote source
                _isRefreshingPosts.value = true
                try {
                    refreshUserConnections(userId)

                    // After refreshing, fetch the shared posts again from Firestore
                    val updatedConnections =
                        database.connectionDao().getUserConnectionsSuspend(userId)
                    val updatedPostIds = postIdsSharedWith(userId, updatedConnections)

                    if (updatedPostIds.isNotEmpty()) {
                        val updatedPosts = updatedPostIds.mapNotNull { postId ->
                            firestoreService.getPostById(postId).getOrNull()
                        }

                        if (updatedPosts.isNotEmpty()) {
                            // Save updated posts to local DB
                            withContext(Dispatchers.IO) {
                                insertSharedPosts(updatedPosts)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing shared posts: ${e.message}", e)
                } finally {
                    _isRefreshingPosts.value = false
                }
            }

            // Fetch posts by IDs
            emitAll(database.connectionDao().getUserConnections(userId).flatMapLatest { entities ->
                val currentIds = postIdsSharedWith(userId, entities)
                // flatMapLatest switches to a new posts query each time the connections emit and
                // drops the old query, so the output follows both the connection list and the
                // posts it names. An empty id list gives one empty list instead of a query.
                if (currentIds.isNotEmpty()) {
                    database.postDao().getPostsByIds(currentIds).map { postEntities -> postEntities.map { it.toPost() } }
                } else {
                    flowOf(emptyList<Post>())
                }
            })
        }.flowOn(Dispatchers.IO)
    }

    // The ids of the posts that the other side of each connection shares with userId
    private fun postIdsSharedWith(userId: String, connections: List<ConnectionEntity>): List<String> =
        connections.flatMap { connection ->
            when (userId) {
                // flatMap keeps duplicates, so a post named by two connections appears twice.
                // Example: userId is user1Id of C1 with postsUser2 = [p3] and user2Id of C2 with
                // postsUser1 = [p4, p5], giving [p3, p4, p5].
                connection.user1Id -> connection.postsUser2
                connection.user2Id -> connection.postsUser1
                else -> emptyList()
            }
        }

    /**
     * The failure check comes first, so a success that holds null falls through to the final
     * false. The flag is set before the try and cleared in finally, which also covers the early
     * returns inside it.
     */
    override suspend fun refreshPostById(postId: String): Boolean {
        Log.d(TAG, "Refreshing post by ID: $postId")
        _isRefreshingPosts.value = true
        return try {
            val result = firestoreService.getPostById(postId)

            result.exceptionOrNull()?.let { exception ->
                Log.e(TAG, "Error refreshing post: ${exception.message}", exception)
                return false
            }

            result.getOrNull()?.let { post ->
                // Update the local database
                database.postDao().insertPost(PostEntity.fromPost(post))
                return true
            }

            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing post: ${e.message}", e)
            false
        } finally {
            _isRefreshingPosts.value = false
        }
    }

    /**
     * The post is sent with an empty id. The id returned, and the row cached, come from the post
     * that Firestore sends back. Any exception returns null, including one from the cache write
     * after the remote create succeeded.
     */
    override suspend fun createPost(ownerId: String, ownerUsername: String, storageUrl: String): String? {
        Log.d(TAG, "Creating post for user: $ownerId")
        return try {
            // Create post domain model
            val post = Post(
                id = "",
                ownerId = ownerId,
                ownerUsername = ownerUsername,
                emptyList(),
                createdAt = Clock.System.now().toEpochMilliseconds(),
                updatedAt = Clock.System.now().toEpochMilliseconds(),
                storageUrl = storageUrl
            )

            // Create in Firestore
            val result = firestoreService.createPost(post)

            result.exceptionOrNull()?.let { exception ->
                Log.e(TAG, "Error creating post: ${exception.message}", exception)
                return null
            }

            val createdPost = result.getOrThrow()

            // Save to local database
            database.postDao().insertPost(PostEntity.fromPost(createdPost))

            // Return the created post ID
            createdPost.id
        } catch (e: Exception) {
            Log.e(TAG, "Error creating post: ${e.message}", e)
            null
        }
    }

    // Post updates
    override suspend fun updatePostSharedWith(postId: String, sharedWith: List<String>): Boolean {
        Log.d(TAG, "Updating shared with list for post: $postId")

        try {
            // Get the post from Firestore first
            val postResult = firestoreService.getPostById(postId)
            if (postResult.isFailure) {
                Log.e(TAG, "Error getting post: ${postResult.exceptionOrNull()?.message}", postResult.exceptionOrNull())
                return false
            }

            val post = postResult.getOrNull()
            if (post == null) {
                Log.e(TAG, "Post not found: $postId")
                return false
            }

            // Create updated post
            val updatedPost = post.copy(
                sharedWith = sharedWith,
                updatedAt = Clock.System.now().toEpochMilliseconds()
            )

            // Update in Firestore
            val updateResult = firestoreService.updatePost(updatedPost)
            // Both the read and the update must succeed before the cache is touched. The local
            // copy is the one built above, not a value returned by updatePost.
            if (updateResult.isFailure) {
                Log.e(TAG, "Error updating post: ${updateResult.exceptionOrNull()?.message}", updateResult.exceptionOrNull())
                return false
            }

            // Update local database
            database.postDao().insertPost(PostEntity.fromPost(updatedPost))
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating post shared with: ${e.message}", e)
            return false
        }
    }

    /**
     * The flow runs on Dispatchers.IO and emits cached comments from the database without waiting
     * for the network call.
     */
    override fun getCommentsForPost(postId: String): Flow<List<Comment>> {
        Log.d(TAG, "Getting comments for post: $postId")

        // Each collection launches its own fetch. getOrThrow is reached only after isSuccess, and
        // the list goes to insertRemoteComments. The emitted list comes from CommentsMapFlow
        // wrapped around the cached query.
        return flow {
            coroutineScope.launch {
                // Refresh from network beside the local data
                try {
                    val commentsResult = firestoreService.getPostComments(postId)
                    if (commentsResult.isSuccess) {
                        val comments = commentsResult.getOrThrow()
                        withContext(Dispatchers.IO) {
                            insertRemoteComments(comments)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing comments: ${e.message}", e)
                }
            }

            // First emit local data
            emitAll(CommentsMapFlow(database.commentDao().getCommentsForPost(postId)))
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun addCommentToPost(comment: Comment): String? {
        Log.d(TAG, "Adding comment to post: ${comment.postId}")

        // Any exception returns null, including one from the local insert after a remote success.
        try {
            // A copy of the comment stamped with the current time
            val newComment = Comment(
                id = comment.id,
                postId = comment.postId,
                authorId = comment.authorId,
                authorUsername = comment.authorUsername,
                text = comment.text,
                createdAt = Clock.System.now().toEpochMilliseconds()
            )

            // Add comment to Firestore
            val result = firestoreService.addComment(comment.postId, newComment)
            // The returned id and the cached row come from the comment that Firestore returns. The
            // id the caller set is only what was sent.
            if (result.isFailure) {
                Log.e(TAG, "Error adding comment: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
                return null
            }

            // Get the saved comment from Firestore
            val savedComment = result.getOrThrow()

            // Update local database
            database.commentDao().insertComment(CommentEntity.fromComment(savedComment))
            return savedComment.id
        } catch (e: Exception) {
            Log.e(TAG, "Error adding comment: ${e.message}", e)
            return null
        }
    }

    /**
     * Same shape as getCommentsForPost: local reactions, with a Firestore refresh beside them whose
     * failures never reach the collector.
     */
    override fun getReactionsForPost(postId: String): Flow<List<Reaction>> {
        Log.d(TAG, "Getting reactions for post: $postId")

        return flow {
            // Each collection launches a fetch whose reactions go to insertReactions, and the
            // emitted list comes from ReactionsFlow wrapped around the cached query.
            coroutineScope.launch {
                // Refresh from network beside the local data
                try {
                    val reactionsResult = firestoreService.getPostReactions(postId)
                    if (reactionsResult.isSuccess) {
                        val reactions = reactionsResult.getOrThrow()
                        withContext(Dispatchers.IO) {
                            insertReactions(reactions)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error refreshing reactions: ${e.message}", e)
                }
            }

            // First emit local data
            emitAll(ReactionsFlow(database.reactionDao().getReactionsForPost(postId)))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Toggles one reaction type for userId, judged against the local cache only. If a cached row
     * has the same uid and type it is removed; otherwise a new row is added. Other types the user
     * holds stay in place, so a user can hold several at once. Null is returned both for a removal
     * and for any failure.
     */
    override suspend fun addOrUpdateReactionToPost(postId: String, userId: String, reaction: Int): String? {
        Log.d(TAG, "Adding/updating reaction to post: $postId, reaction type: $reaction")

        try {
            // Check if user already has this exact reaction type
            val existingReactions = database.reactionDao().getReactionsForPostSuspend(postId)
                .firstOrNull { it.uid == userId && it.reaction == reaction }

            if (existingReactions != null) {
                // User already has this exact reaction type - remove it (toggle off)
                println("DEBUG_REACTION: User already has reaction type $reaction, removing it")

                // Remove from local database
                database.reactionDao().deleteReaction(existingReactions.id)

                // Remove from Firebase
                val removeResult = firestoreService.deleteReaction(postId, existingReactions.id)
                // The cached row was deleted before this call. A failed remote delete is only
                // logged, and the local deletion is not reversed.
                removeResult.fold(
                    onSuccess = {
                        println("DEBUG_REACTION: Successfully removed reaction type $reaction")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Error removing reaction from Firebase: ${error.message}", error)
                    }
                )

                return null // Return null to indicate removal
            } else {
                // User doesn't have this reaction type - add it
                println("DEBUG_REACTION: Adding new reaction type: $reaction")

                // Get user details
                val user = getCachedUser(userId)
                // Read from the cache only, with no fetch. A missing cached user or an empty
                // userName gives "User".
                val displayName = user?.userName?.takeIf { it.isNotEmpty() } ?: "User"

                // Add the new reaction
                val reactionToAdd = Reaction(
                    id = "",
                    postId = postId,
                    uid = userId,
                    authorUsername = displayName,
                    reaction = reaction,
                    createdAt = Clock.System.now().toEpochMilliseconds()
                )

                // The id is sent empty. The cached entity and the returned id come from the
                // reaction that Firestore sends back. fold is inline, so both branches return from
                // the function.
                val addResult = firestoreService.addReaction(postId, reactionToAdd)
                addResult.fold(
                    onSuccess = { addedReaction ->
                        // Cache locally with the returned ID
                        val reactionEntity = ReactionEntity.fromReaction(addedReaction)
                        database.reactionDao().insertReaction(reactionEntity)

                        println("DEBUG_REACTION: Successfully added new reaction type: $reaction with username: $displayName")
                        return addedReaction.id
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Error adding reaction: ${error.message}", error)
                        return null
                    }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adding/updating reaction: ${e.message}", e)
            return null
        }
    }

    /**
     * Reads the cache only and starts no fetch. Errors give an empty list.
     */
    override suspend fun getUserReactionsForPost(postId: String, userId: String): List<Reaction> {
        return try {
            database.reactionDao().getReactionsForPostSuspend(postId)
                .filter { it.uid == userId }
                .map { it.toReaction() }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting user reactions: ${e.message}", e)
            emptyList()
        }
    }

    override suspend fun removeReactionFromPost(reactionId: String): Boolean {
        // No-op: always reports that nothing was removed
        return false
    }

    /**
     * Finds the first cached reaction with this user and type, then deletes it remotely before
     * locally. No match returns success(true) without a network call. The local row is removed
     * only when Firestore returns success(true). success(false) and failures leave it in place,
     * and the Firestore Result is returned unchanged.
     */
    override suspend fun removeReactionFromPost(postId: String, userId: String, reactionType: Int): Result<Boolean> {
        logCacheTest("REMOVE_REACTION", "Removing reaction type $reactionType from post: $postId by user: $userId")

        return try {
            // Get all reactions for this post from local DB
            val localReactions = database.reactionDao().getReactionsForPostSuspend(postId)

            // Find the specific reaction to remove - match both user and reaction type
            val reactionToRemove = localReactions.find {
                it.uid == userId && it.reaction == reactionType
            }

            if (reactionToRemove == null) {
                logCacheTest("REMOVE_REACTION", "No reaction of type $reactionType found to remove")
                return Result.success(true)
            }

            logCacheTest("REMOVE_REACTION", "Found reaction to remove: ${reactionToRemove.id} with type: ${reactionToRemove.reaction}")

            // Remove from Firebase first
            val firebaseResult = firestoreService.deleteReaction(postId, reactionToRemove.id)

            if (firebaseResult.isSuccess && firebaseResult.getOrThrow()) {
                // Remove from local DB only if Firebase removal succeeded
                database.reactionDao().deleteReaction(reactionToRemove.id)
                logCacheTest("REMOVE_REACTION", "Reaction type $reactionType removed successfully")
            } else if (firebaseResult.isFailure) {
                logCacheTest("REMOVE_REACTION", "Failed to remove reaction from Firebase: ${firebaseResult.exceptionOrNull()?.message}")
            } else {
                logCacheTest("REMOVE_REACTION", "Firebase returned false for reaction deletion")
            }

            firebaseResult
        } catch (e: Exception) {
            logCacheTest("REMOVE_REACTION", "Exception removing reaction: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Uses the signed-in Firebase user, not a parameter, to pick which cached connections to scan,
     * and returns an empty list when no one is signed in. A connection matches when either side's
     * list contains the post id.
     */
    private suspend fun findConnectionsContainingPost(postId: String): List<Connection> {
        return try {
            val currentUser = Firebase.auth.currentUser ?: return emptyList()
            val userId = currentUser.uid ?: return emptyList()

            // Get all connections for current user
            val connectionDao = database.connectionDao()
            val entities = connectionDao.getUserConnectionsSuspend(userId)
            val allConnections = entities.map { it.toConnectionWithCommentsAndReactions() }
            
            // Filter connections that contain the post
            allConnections.filter { connection ->
                connection.postsUser1.contains(postId) || connection.postsUser2.contains(postId)
            }
        } catch (e: Exception) {
            logCacheTest("FIND_CONNECTIONS", "Error finding connections for post $postId: ${e.message}")
            emptyList()
        }
    }

    /**
     * Starts the retrying comments refresh at call time. distinctUntilChanged compares the mapped
     * comment lists with equals, so a table emission that maps to an equal list is not sent again.
     */
    override fun observePostComments(postId: String): Flow<List<Comment>> {
        logCacheTest("COMMENTS", "Observing comments for post: $postId")
        
        // Start background refresh
        coroutineScope.launch {
            refreshCommentsWithRetry(postId)
        }
        
        // Return cached comments flow
        return database.commentDao().getCommentsForPost(postId)
            .map { commentEntities ->
                commentEntities.map { it.toComment() }
            }
            .distinctUntilChanged()
            .onEach { comments ->
                logCacheTest("COMMENTS", "Comments Flow emitted ${comments.size} comments for post: $postId")
            }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Same shape as observePostComments. Its refresh uses updateReactionsIncrementallyForPost,
     * which also removes cached reactions missing remotely, all of them when the remote list is
     * empty.
     */
    override fun observePostReactions(postId: String): Flow<List<Reaction>> {
        logCacheTest("REACTIONS", "Observing reactions for post: $postId")
        
        // Start background refresh
        coroutineScope.launch {
            refreshReactionsWithRetry(postId)
        }
        
        // Return cached reactions flow
        return database.reactionDao().getReactionsForPost(postId)
            .map { reactionEntities ->
                reactionEntities.map { it.toReaction() }
            }
            .distinctUntilChanged()
            .onEach { reactions ->
                logCacheTest("REACTIONS", "Reactions Flow emitted ${reactions.size} reactions for post: $postId")
            }
            .flowOn(Dispatchers.IO)
    }

    override suspend fun getUsersByIds(userIds: List<String>): Flow<Map<String, FirestoreUser>> {
        logCacheTest("USERS", "Getting users by IDs: ${userIds.size} users")
        
        // An empty id list returns a single empty map at once, with neither a refresh nor a query.
        // Otherwise refreshUsers runs in the repository scope, and users not cached are simply
        // absent from the map, which is keyed by uid.
        if (userIds.isEmpty()) {
            return flowOf(emptyMap())
        }
        
        // Start background refresh
        coroutineScope.launch {
            refreshUsers(userIds)
        }
        
        // Return cached users flow
        return database.userDao().getUsersByIds(userIds)
            .map { userEntities ->
                userEntities.associate { it.uid to it.toFirestoreUser() }
            }
            .distinctUntilChanged()
            .onEach { users ->
                logCacheTest("USERS", "Users Flow emitted ${users.size} users")
            }
            .flowOn(Dispatchers.IO)
    }

    // Internal suspend function for one-time queries
    internal suspend fun getUsersByIdsSuspend(userIds: List<String>): Map<String, FirestoreUser> {
        // One-shot read, called from inside the combine in getPostWithDetails. Any error gives an
        // empty map, so missing users just have no entry.
        return try {
            val userDao = database.userDao()
            val userEntities = userDao.getUsersByIdsSuspend(userIds)
            userEntities.associate { it.uid to it.toFirestoreUser() }
        } catch (e: Exception) {
            logCacheTest("USERS", "Error getting users: ${e.message}")
            emptyMap()
        }
    }

    // Cache-aware reaction operations
    override suspend fun addReactionToPostWithCache(postId: String, reaction: Reaction): Result<Reaction> {
        logCacheTest("ADD_REACTION", "Adding reaction to post: $postId with type: ${reaction.reaction}")

        return try {
            // Ensure reaction has proper username
            val reactionWithUsername = if (reaction.authorUsername.isBlank()) {
                logCacheTest("ADD_REACTION", "⚠️ Reaction username is blank, attempting to fetch from cache")
                val user = getCachedUser(reaction.uid)
                val username = user?.userName?.takeIf { it.isNotEmpty() } ?: "User"
                reaction.copy(authorUsername = username)
            } else {
                reaction
            }

            // Runs after the username is chosen, so a user missing from the cache is fetched only
            // now, and the name above has already fallen back to User. Its Result is ignored.
            ensureUsersAreCached(listOf(reactionWithUsername.uid))

            // Add to Firebase
            val result = firestoreService.addReaction(postId, reactionWithUsername)
            if (result.isSuccess) {
                val addedReaction = result.getOrThrow()
                // Save to local database
                database.reactionDao().insertReaction(ReactionEntity.fromReaction(addedReaction))
                logCacheTest("ADD_REACTION", "Reaction added to cache: ${addedReaction.id} with username: ${addedReaction.authorUsername}")
            } else {
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("ADD_REACTION", "Failed to add reaction: ${error.message}")
                }
            }

            result
        } catch (e: Exception) {
            logCacheTest("ADD_REACTION", "Exception adding reaction: ${e.message}")
            Result.failure(e)
        }
    }

    // Background refresh with retry for comments
    private suspend fun refreshCommentsWithRetry(postId: String) {
        // Fetches the comments of the post up to MAX_RETRY_ATTEMPTS times and merges them through
        // updateCommentsIncrementally. Neither a refreshing flag nor refreshError is touched, so
        // failures appear only in the log.
        var attempt = 0
        while (attempt < MAX_RETRY_ATTEMPTS) {
            try {
                val result = firestoreService.getPostComments(postId)
                if (result.isSuccess) {
                    val remoteComments = result.getOrThrow()
                    updateCommentsIncrementally(remoteComments)
                    return // Success, exit retry loop
                }
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("COMMENTS_REFRESH", "Attempt ${attempt + 1} failed: ${error.message}")
                }
            } catch (e: Exception) {
                logCacheTest("COMMENTS_REFRESH", "Exception in attempt ${attempt + 1}: ${e.message}")
            }
            attempt++
            if (attempt < MAX_RETRY_ATTEMPTS) {
                // Backoff grows linearly with the number of failed attempts. With RETRY_DELAY_MS =
                // 1000 and MAX_RETRY_ATTEMPTS = 3, the waits are 1000 ms and then 2000 ms, with no
                // wait after the last attempt.
                delay(RETRY_DELAY_MS * attempt) // Linear backoff
            }
        }
        // Silently fail after max retries
    }

    // Background refresh with retry for reactions
    private suspend fun refreshReactionsWithRetry(postId: String) {
        // Same loop for reactions. updateReactionsIncrementallyForPost logs and swallows its own
        // errors, so a failed cache write still counts as success here and is not retried.
        var attempt = 0
        while (attempt < MAX_RETRY_ATTEMPTS) {
            try {
                val result = firestoreService.getPostReactions(postId)
                if (result.isSuccess) {
                    val remoteReactions = result.getOrThrow()
                    logCacheTest("REACTIONS_REFRESH", "Retrieved ${remoteReactions.size} reactions for post: $postId from Firebase")
                    updateReactionsIncrementallyForPost(postId, remoteReactions)
                    return // Success, exit retry loop
                }
                result.exceptionOrNull()?.let { error ->
                    logCacheTest("REACTIONS_REFRESH", "Attempt ${attempt + 1} failed: ${error.message}")
                }
            } catch (e: Exception) {
                logCacheTest("REACTIONS_REFRESH", "Exception in attempt ${attempt + 1}: ${e.message}")
            }
            attempt++
            if (attempt < MAX_RETRY_ATTEMPTS) {
                delay(RETRY_DELAY_MS * attempt) // Linear backoff
            }
        }
        // Silently fail after max retries
    }

    // Background user refresh
    internal suspend fun refreshUserWithRetry(userId: String) {
        // Makes one fetch with no retry. A success that holds null stores nothing, and any error
        // is only logged.
        try {
            val result = firestoreService.getUserById(userId)
            if (result.isSuccess) {
                val user = result.getOrThrow()
                if (user != null) {
                    database.userDao().insertUser(UserEntity.fromFirestoreUser(user))
                    logCacheTest("USER_REFRESH", "User cached: ${user.userName}")
                }
            }
        } catch (e: Exception) {
            logCacheTest("USER_REFRESH", "Error refreshing user $userId: ${e.message}")
        }
    }

    /**
     * Joins the cached post, its comments and its reactions, and rebuilds the result whenever any
     * of the three emits. The retrying refresh starts at call time and writes the post, comment
     * authors, comments and reactions; each write makes this flow emit. Null is emitted while the
     * post is not cached.
     */
    override suspend fun getPostWithDetails(postId: String): Flow<PostDetailData?> {
        logCacheTest("POST_DETAIL", "Getting post with details: $postId")

        coroutineScope.launch {
            refreshPostDetailsWithRetry(postId)
        }

        return combine(
            database.postDao().getPostById(postId),
            database.commentDao().getCommentsForPost(postId),
            database.reactionDao().getReactionsForPost(postId)
        ) { postEntity, commentEntities, reactionEntities ->
            if (postEntity == null) {
                logCacheTest("POST_DETAIL", "Post not found in cache: $postId")
                return@combine null
            }

            val post = postEntity.toPost()
            val comments = commentEntities.map { it.toComment() }
            val reactions = reactionEntities.map { it.toReaction() }

            val authorIds = comments.map { it.authorId }.distinct()
            logCacheTest("POST_DETAIL", "Getting usernames for ${authorIds.size} comment authors")

            // Comment authors are read from the user cache inside the transform. Authors not
            // cached have no entry in either map, and an empty userName is shown as User. Example:
            // authors a and b, where only a is cached and its name is empty, give commentAuthors
            // {a} and commentUsernames {a to User}.
            val commentAuthors = if (authorIds.isEmpty()) {
                emptyMap()
            } else {
                getUsersByIdsSuspend(authorIds)
            }
            val commentUsernames = commentAuthors.mapValues { it.value.userName.ifEmpty { "User" } }

            logCacheTest("POST_DETAIL", "Returning post details: ${comments.size} comments, ${reactions.size} reactions, ${commentAuthors.size} authors")

            PostDetailData(
                post = post,
                comments = comments,
                reactions = reactions,
                commentAuthors = commentAuthors,
                commentUsernames = commentUsernames
            )
        }.distinctUntilChanged { old, new ->
            if (old == null || new == null) return@distinctUntilChanged false

            // Returning false when either side is null means a null is always passed on, even
            // right after another null. Comments are compared by id in order only, so editing the
            // text of a comment while keeping its id does not emit again. Reactions are compared
            // by id, uid and type, and the post by equals.
            val commentsEqual = old.comments.size == new.comments.size &&
                    old.comments.map { it.id } == new.comments.map { it.id }
            val usernamesEqual = old.commentUsernames.size == new.commentUsernames.size &&
                    old.commentUsernames == new.commentUsernames
            // Example: reaction r1 by u1 changing from type 1 to 2 turns the key r1-u1-1 into
            // r1-u1-2, so the lists differ and new data is emitted.
            val reactionsEqual = old.reactions.size == new.reactions.size &&
                    old.reactions.map { "${it.id}-${it.uid}-${it.reaction}" } == new.reactions.map { "${it.id}-${it.uid}-${it.reaction}" }
            val unchanged = old.post == new.post && commentsEqual && usernamesEqual && reactionsEqual

            if (!unchanged) {
                logCacheTest("POST_DETAIL", "Data changed - emitting new data")
                logCacheTest("POST_DETAIL", "Comments unchanged: $commentsEqual")
                logCacheTest("POST_DETAIL", "Usernames unchanged: $usernamesEqual")
                logCacheTest("POST_DETAIL", "Reactions unchanged: $reactionsEqual")
                logCacheTest("POST_DETAIL", "Old reactions: ${old.reactions.map { r -> "${r.uid}:${r.reaction}" }}")
                logCacheTest("POST_DETAIL", "New reactions: ${new.reactions.map { r -> "${r.uid}:${r.reaction}" }}")
            }
            unchanged
        }.onEach { data ->
            if (data != null) {
                logCacheTest("POST_DETAIL", "Flow emitting: ${data.comments.size} comments, ${data.reactions.size} reactions with ${data.commentUsernames.size} usernames")
                data.reactions.forEach { reaction ->
                    logCacheTest("POST_DETAIL", "Reaction: user ${reaction.uid} -> type ${reaction.reaction}")
                }
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Incremental update for reactions - only updates what changed
     */
    private suspend fun updateReactionsIncrementally(remoteReactions: List<Reaction>) = withContext(Dispatchers.IO) {
        // Takes the post id from the first reaction, so every reaction in the list is assumed to
        // belong to that post. An empty list returns early with no change, so cached reactions
        // stay even when the remote side has none.
        try {
            logCacheTest("REACTIONS_UPDATE", "Starting incremental reactions update with ${remoteReactions.size} remote reactions")

            if (remoteReactions.isEmpty()) {
                logCacheTest("REACTIONS_UPDATE", "Remote reactions is empty - checking if we need to clear local reactions")
                // The post id is taken from the reactions, so an empty list cannot be matched to a post
                logCacheTest("REACTIONS_UPDATE", "⚠️ Cannot determine postId from empty reactions - method needs postId parameter")
                return@withContext
            }

            val postId = remoteReactions.first().postId
            logCacheTest("REACTIONS_UPDATE", "Processing reactions for post: $postId")

            val localReactions = database.reactionDao().getReactionsForPostSuspend(postId)
            val localReactionMap = localReactions.associateBy { it.id }

            logCacheTest("REACTIONS_UPDATE", "Found ${localReactions.size} cached reactions for post: $postId")

            val reactionsToInsert = mutableListOf<ReactionEntity>()
            val reactionsToDelete = mutableListOf<String>()

            remoteReactions.forEach { remoteReaction ->
                val existingReaction = localReactionMap[remoteReaction.id]

                // A cached row is rewritten only when its type or authorUsername differs;
                // createdAt and other fields are not compared. Example: cached r1 with type 1 and
                // remote r1 with type 2 cause r1 to be inserted again.
                when {
                    existingReaction == null -> {
                        reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction))
                        logCacheTest("REACTIONS_UPDATE", "NEW REACTION: ${remoteReaction.id} (type: ${remoteReaction.reaction})")
                    }
                    existingReaction.reaction != remoteReaction.reaction ||
                            existingReaction.authorUsername != remoteReaction.authorUsername -> {
                        reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction))
                        logCacheTest("REACTIONS_UPDATE", "MODIFIED REACTION: ${remoteReaction.id}")
                    }
                }
            }

            // Candidates for deletion are the cached rows of that first post whose id is not in
            // the remote list.
            val remoteReactionIds = remoteReactions.map { it.id }.toSet()
            localReactions.forEach { localReaction ->
                if (localReaction.id !in remoteReactionIds) {
                    reactionsToDelete.add(localReaction.id)
                    logCacheTest("REACTIONS_UPDATE", "DELETED REACTION: ${localReaction.id} (type: ${localReaction.reaction})")
                }
            }

            logCacheTest("REACTIONS_UPDATE", "Will insert: ${reactionsToInsert.size}, delete: ${reactionsToDelete.size}")

            // PeersRepositoryImplUpdateReactionsIncrementally23 is built with both lists and this
            // repository and invoked inside one database transaction, so the inserts and deletes
            // commit together.
            database.runInTransaction {
                PeersRepositoryImplUpdateReactionsIncrementally23(reactionsToInsert, this@PeersRepositoryImpl, reactionsToDelete)()
            }

            if (reactionsToInsert.isNotEmpty() || reactionsToDelete.isNotEmpty()) {
                logCacheTest("REACTIONS_UPDATE", "✅ Database transaction completed - Flow should emit updated data")
            } else {
                logCacheTest("REACTIONS_UPDATE", "🚫 NO CHANGES - Database not updated")
            }

        } catch (e: Exception) {
            logCacheTest("REACTIONS_UPDATE", "❌ Error: ${e.message}")
        }
    }

    /**
     * Compare les réactions existantes pour un post et applique uniquement les différences :
     * - Ajoute les nouvelles réactions
     * - Met à jour les réactions modifiées
     * - Supprime les réactions qui n'existent plus
     */
    private suspend fun updateReactionsIncrementallyForPost(postId: String, remoteReactions: List<Reaction>) {
        // Unlike updateReactionsIncrementally, the post id is a parameter, so an empty remote list
        // deletes every cached reaction of that post. Example: cached {r1, r2} and remote {r2 with
        // a new type, r3} insert r2 and r3 and delete r1.
        withContext(Dispatchers.IO) {
            val tag = "REACTIONS_UPDATE"

            try {
                logCacheTest(tag, "Starting incremental reactions update for post: $postId with ${remoteReactions.size} remote reactions")

                // 1. Récupérer les réactions en cache pour ce post
                val cachedReactions = database.reactionDao().getReactionsForPostSuspend(postId)

                val cachedReactionsMap = cachedReactions.associateBy { it.id }

                logCacheTest(tag, "Found ${cachedReactions.size} cached reactions for post: $postId")

                // 2. Identifier les réactions à insérer/mettre à jour
                val reactionsToInsert = mutableListOf<ReactionEntity>()
                val reactionIdsToDelete = mutableListOf<String>()

                // Vérifier les réactions distantes
                if (remoteReactions.isNotEmpty()) {
                    remoteReactions.forEach { remoteReaction ->
                        val cached = cachedReactionsMap[remoteReaction.id]

                        when {
                            // Nouvelle réaction -> à insérer
                            cached == null -> {
                                reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction) )
                                logCacheTest(tag, "NEW REACTION: ${remoteReaction.id} (type: ${remoteReaction.reaction})")
                            }
                            /// Réaction modifiée (type de réaction changé ou auteur changé) -> à mettre à jour
                            cached.reaction != remoteReaction.reaction ||
                                    cached.authorUsername != remoteReaction.authorUsername -> {
                                reactionsToInsert.add(ReactionEntity.fromReaction(remoteReaction) )
                                logCacheTest(tag, "MODIFIED REACTION: ${remoteReaction.id}")
                            }
                            // Réaction inchangée -> ne rien faire
                        }
                    }
                }

                // Identifier les réactions à supprimer
                val validIds = remoteReactions.map { it.id }.toSet()
                cachedReactions.forEach { cached ->
                    if (!validIds.contains(cached.id)) {
                        reactionIdsToDelete.add(cached.id)
                        logCacheTest(tag, "DELETED REACTION: ${cached.id} (type: ${cached.reaction})")
                    }
                }

                logCacheTest(tag, "Will insert: ${reactionsToInsert.size}, delete: ${reactionIdsToDelete.size}")

                // 3. Exécuter les transactions en une seule opération pour les réactions
                database.runInTransaction {
                    // applyReactionChanges runs inside runInTransaction, so the inserts and
                    // deletes commit together.
                    applyReactionChanges(reactionsToInsert, reactionIdsToDelete)
                }
                // The transaction runs even when both lists are empty; this check only picks the
                // log message.
                if (reactionsToInsert.isEmpty() && reactionIdsToDelete.isEmpty()) {
                    logCacheTest(tag, "🚫 NO CHANGES - Database not updated")
                } else {
                    // La transaction s'est exécutée, votre Flow émettra automatiquement
                    logCacheTest(tag, "✅ Database transaction completed - Flow should emit updated data")
                }

            } catch (e: Exception) {
                logCacheTest(tag, "❌ Error: ${e.message}")
            }
        }
    }

    /**
     * Fetches only ids with no cached row, one call each, and never refreshes users already
     * cached. A failure for one user is logged and the loop moves on. The overall Result fails
     * only if the first cache query throws. A missing id listed twice is fetched twice.
     */
    override suspend fun ensureUsersAreCached(userIds: List<String>): Result<Unit> {
        val tag = "USER_CACHE"
        logCacheTest(tag, "Ensuring ${userIds.size} users are cached")

        return try {
            val existingUsers = database.userDao().getUsersByIdsSuspend(userIds)
            val cachedUserIds = existingUsers.map { it.uid }.toSet()

            val missingUserIds = userIds.filter { it !in cachedUserIds }
            logCacheTest(tag, "Found ${missingUserIds.size} missing users to fetch")

            for (userId in missingUserIds) {
                try {
                    val result = firestoreService.getUserById(userId)
                    result.getOrNull()?.let { user ->
                        val userEntity = UserEntity.fromFirestoreUser(user)
                        database.userDao().insertUser(userEntity)
                        logCacheTest(tag, "Cached user: ${user.userName} (${user.uid})")
                    }
                    result.exceptionOrNull()?.let { error ->
                        logCacheTest(tag, "Failed to fetch user $userId: ${error.message}")
                    }
                } catch (e: Exception) {
                    logCacheTest(tag, "Exception fetching user $userId: ${e.message}")
                }
            }

            Result.success(Unit)
        } catch (e: Exception) {
            logCacheTest(tag, "Error ensuring users are cached: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun addCommentToPostWithCache(postId: String, comment: Comment): Result<Comment> {
        val tag = "ADD_COMMENT"
        logCacheTest(tag, "Adding comment to post: $postId by user: ${comment.authorId}")

        return try {
            // S'assurer que l'auteur est en cache
            ensureUsersAreCached(listOf(comment.authorId))

            // Ajouter le commentaire à Firestore
            val result = firestoreService.addComment(postId, comment)
            // The author was cached before the comment row is written, so the author lookup in
            // getPostWithDetails can already find this user when the new row makes it emit. The
            // Firestore Result is returned unchanged.
            if (result.isSuccess) {
                val newComment = result.getOrThrow()

                // Mettre à jour le cache local immédiatement
                database.commentDao().insertComment(CommentEntity.fromComment(newComment))
                logCacheTest(tag, "Comment added to cache: ${newComment.id}")
            }

            result.exceptionOrNull()?.let { error ->
                logCacheTest(tag, "Failed to add comment: ${error.message}")
            }

            result
        } catch (e: Exception) {
            logCacheTest(tag, "Exception adding comment: ${e.message}")
            Result.failure(e)
        }
    }
    // Incremental comment updates
    private suspend fun updateCommentsIncrementally(remoteComments: List<Comment>) {
        // Builds PeersRepositoryImplUpdateCommentsIncrementally2 with the remote list and this
        // repository and invokes it on Dispatchers.IO. It is used by both comment refresh paths
        // and by the connection diff.
        withContext(Dispatchers.IO) {
            PeersRepositoryImplUpdateCommentsIncrementally2(remoteComments, this@PeersRepositoryImpl)()
        }
    }

    // Refresh post details with retry mechanism
    private suspend fun refreshPostDetailsWithRetry(postId: String) {
        // Only a thrown exception counts as a failed attempt. A failed Result for the post,
        // comments or reactions is skipped, and the attempt still ends as a success. The post,
        // comments and reactions are written in that order, and each write makes
        // getPostWithDetails emit.
        var attempts = 0

        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                _isRefreshingPosts.value = true
                _refreshError.value = null

                logCacheTest("POST_DETAIL_REFRESH", "Starting refresh attempt ${attempts + 1} for post: $postId")

                // Fetch latest post data
                val postResult = firestoreService.getPostById(postId)
                val post = postResult.getOrNull()

                // A missing or failed post leaves the cached copy as it was.
                if (post != null) {
                    // Update post in cache with fresh data
                    val postEntity = PostEntity.fromPost(post)
                    database.postDao().insertPost(postEntity)
                }

                // Fetch latest comments for the post and pre-cache their authors
                val commentsResult = firestoreService.getPostComments(postId)
                commentsResult.onSuccess { remoteComments ->
                    // Pre-cache all comment authors to ensure they're available
                    val commentAuthorIds = remoteComments.map { it.authorId }.distinct()
                    // Authors are cached before the comments are written. When the comment table
                    // then emits, the author lookup in getPostWithDetails already finds them.
                    if (commentAuthorIds.isNotEmpty()) {
                        logCacheTest("POST_DETAIL_REFRESH", "Pre-caching ${commentAuthorIds.size} comment authors")
                        ensureUsersAreCached(commentAuthorIds)
                    }

                    updateCommentsIncrementally(remoteComments)
                }

                // Fetch latest reactions for the post
                val reactionsResult = firestoreService.getPostReactions(postId)
                reactionsResult.onSuccess { remoteReactions ->
                    logCacheTest("POST_DETAIL_REFRESH", "Updating ${remoteReactions.size} reactions for post: $postId")

                    // Update reactions incrementally
                    updateReactionsIncrementallyForPost(postId, remoteReactions)
                }

                logCacheTest("POST_DETAIL_REFRESH", "Post details refresh completed successfully")
                _isRefreshingPosts.value = false
                return // Exit on success

            } catch (e: Exception) {
                // The counter moves only in the catch, because success returns, so attempts equals
                // the failures so far and sets the length of the next wait.
                attempts++
                logCacheTest("POST_DETAIL_REFRESH", "Attempt $attempts failed: ${e.message}")

                if (attempts == MAX_RETRY_ATTEMPTS) {
                    _refreshError.value = "Failed to refresh post details: ${e.message}"
                }

                if (attempts < MAX_RETRY_ATTEMPTS) {
                    kotlinx.coroutines.delay(RETRY_DELAY_MS * attempts)
                }
            }
        }

        _isRefreshingPosts.value = false
    }

    /**
     * Emits the latest activity time of a connection. It starts from the newest createdAt or
     * updatedAt among the cached posts of the connection, then passes that value through
     * LastActivityCommentScan and LastActivityReactionScan via the shared LongRef. It emits 0 when
     * the connection or its post list is missing, and only distinct values reach the collector.
     */
    override suspend fun getConnectionLastActivity(connectionId: String): Flow<Long> {
        logCacheTest("LAST_ACTIVITY", "Getting last activity for connection: $connectionId")

        // Start background refresh to get latest data from remote
        coroutineScope.launch {
            refreshConnectionLastActivityWithRetry(connectionId)
        }

        // Combine multiple data sources to get the most up-to-date last activity
        return combine(
            database.connectionDao().getConnectionById(connectionId),
            database.postDao().getAllPosts(),
            database.commentDao().getCommentsForPost(""),
            database.reactionDao().getReactionsForPost("")
        ) { connectionEntity, allPosts, allComments, allReactions ->

            if (connectionEntity == null) {
                logCacheTest("LAST_ACTIVITY", "Connection not found: $connectionId")
                return@combine 0L
            }

            val connection = connectionEntity.toConnectionWithCommentsAndReactions()

            // Get all post IDs that belong to this connection
            val connectionPostIds = connection.postsUser1 + connection.postsUser2

            if (connectionPostIds.isEmpty()) {
                logCacheTest("LAST_ACTIVITY", "No posts in connection: $connectionId")
                return@combine 0L
            }

            var latestActivity = 0L

            // Check latest post timestamp for this connection
            val connectionPosts = allPosts.filter { post ->
                connectionPostIds.contains(post.id)
            }

            // Example: one post created at 100 and updated at 250, and another created and updated
            // at 200, give 250 before the scans.
            connectionPosts.forEach { post ->
                if (post.createdAt > latestActivity) {
                    latestActivity = post.createdAt
                }
                if (post.updatedAt > latestActivity) {
                    latestActivity = post.updatedAt
                }
            }

            // Check latest comment timestamp for posts in this connection
            val latestTimestamp = Ref.LongRef()
            // LongRef is a mutable box, so the scan helpers can write a new maximum back; the
            // value is read out again after both scans.
            latestTimestamp.element = latestActivity
            // runBlocking waits for each scan to finish before the next step and blocks the IO
            // thread the transform runs on while it waits.
            runBlocking {
                // Reads one snapshot per post ID, so comment and reaction changes show up only
                // when one of the combined sources emits.
                LastActivityCommentScan(connectionPostIds, this@PeersRepositoryImpl, latestTimestamp).run()
            }

            // Check latest reaction timestamp for posts in this connection
            runBlocking {
                LastActivityReactionScan(connectionPostIds, this@PeersRepositoryImpl, latestTimestamp).run()
            }
            latestActivity = latestTimestamp.element

            logCacheTest("LAST_ACTIVITY", "Latest activity timestamp: $latestActivity")
            latestActivity

        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    // Background refresh of the posts that a connection's last activity is read from
    private suspend fun refreshConnectionLastActivityWithRetry(connectionId: String) {
        // Caching the connection's posts updates the flow above. The connection's own row is left
        // alone: rewriting it would send the cached connections again, and each list calls this anew.
        firestoreService.getConnectionById(connectionId).getOrNull()?.let { connection ->
            cacheConnectionPosts(connection, "LAST_ACTIVITY_REFRESH")
        }
    }

    /** Caches each of the connection's posts from Firestore; [tag] names the caller in the log. */
    private suspend fun cacheConnectionPosts(connection: Connection, tag: String) {
        // One call per post in list order, first the posts of user1 and then those of user2, with
        // no retry.
        val postIds = connection.postsUser1 + connection.postsUser2
        postIds.forEach { postId ->
            try {
                // A post that fails to load is skipped, so one bad post does not fail the whole
                // refresh.
                firestoreService.getPostById(postId).getOrNull()?.let { post ->
                    database.postDao().insertPost(PostEntity.fromPost(post))
                }
            } catch (e: Exception) {
                logCacheTest(tag, "Error refreshing post $postId: ${e.message}")
            }
        }
    }

    override suspend fun getUserFriends(userId: String): Flow<List<FirestoreUser>> {
        logCacheTest("USER_FRIENDS", "Getting user friends for: $userId")
        coroutineScope.launch {
            refreshUserFriendsWithRetry(userId)
        }
        // FriendsFlow is built from the cached connections of userId, this repository and userId.
        // The launched refresh only writes friend users into the user table.
        return FriendsFlow(database.connectionDao().getUserConnections(userId), this, userId)
        .distinctUntilChanged().onEach {
            logCacheTest("USER_FRIENDS", "Friends Flow emitting ${it.size} friends")
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun getConnectionLastPostTime(connectionId: String): Flow<Long> {
        logCacheTest("LAST_POST_TIME", "Getting last post time for connection: $connectionId")
        // Reads the cache only and starts no refresh. Posts named by the connection but not cached
        // are ignored.
        return database.connectionDao().getConnectionById(connectionId).combine(database.postDao().getAllPosts()) { entity, posts ->
            if (entity == null) {
                logCacheTest("LAST_POST_TIME", "Connection not found: $connectionId")
                return@combine 0L
            }
            val connection = entity.toConnectionWithCommentsAndReactions()
            val allPostIds = connection.postsUser1 + connection.postsUser2
            if (allPostIds.isEmpty()) {
                logCacheTest("LAST_POST_TIME", "No posts in connection: $connectionId")
                0L
            } else {
                // Each post counts by the later of createdAt and updatedAt, and 0 is the result
                // when none are cached. Example: A created at 100 and updated at 250 and B created
                // and updated at 200 give 250.
                val latestTimestamp = posts.filter { it.id in allPostIds }.maxOfOrNull { maxOf(it.createdAt, it.updatedAt) } ?: 0L
                logCacheTest("LAST_POST_TIME", "Latest post timestamp: $latestTimestamp")
                latestTimestamp
            }
        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    /**
     * Rebuilds one PostDetailData for each cached post of the connection whenever the connection
     * row or any post changes. Only those two sources are combined, so a change to comments or
     * reactions alone does not start a rebuild here. ConversationDetailsBuilder fills
     * postDetailsList, and the result is sorted with the newest createdAt first.
     */
    override suspend fun getConversationDetails(connectionId: String): Flow<List<PostDetailData>> {
        logCacheTest("CONVERSATION", "Getting conversation details for connection: $connectionId")
        coroutineScope.launch {
            refreshConversationWithRetry(connectionId)
        }
        
        return database.connectionDao().getConnectionById(connectionId).combine(
            database.postDao().getAllPosts()
        ) { entity, posts ->
            if (entity == null) {
                logCacheTest("CONVERSATION", "Connection not found: $connectionId")
                return@combine emptyList<PostDetailData>()
            }
            val connection = entity.toConnectionWithCommentsAndReactions()
            val allPostIds = connection.postsUser1 + connection.postsUser2
            val userIds = setOf(connection.user1Id, connection.user2Id)
            if (allPostIds.isEmpty()) {
                logCacheTest("CONVERSATION", "No posts in connection: $connectionId")
                return@combine emptyList<PostDetailData>()
            }
            logCacheTest("CONVERSATION", "Processing ${allPostIds.size} posts for connection")
            val postEntities = posts.filter { it.id in allPostIds }
            val postDetailsList = mutableListOf<PostDetailData>()
            // runBlocking waits until the builder has filled postDetailsList, so the list is
            // complete before it is sorted.
            runBlocking {
                ConversationDetailsBuilder(
                    connectionPosts = postEntities,
                    repository = this@PeersRepositoryImpl,
                    postDetailsList = postDetailsList,
                    conversationUserIds = userIds
                ).run()
            }
            val sortedPostDetails = postDetailsList.sortedByDescending { it.post.createdAt }
            logCacheTest("CONVERSATION", "Returning ${sortedPostDetails.size} posts with details")
            sortedPostDetails
        }.distinctUntilChanged { old, new ->
            if (old.size != new.size) return@distinctUntilChanged false
            // Items are compared by post and list sizes, so a comment or reaction edit that keeps
            // every count the same does not re-emit.
            old.zip(new).all { (oldItem, newItem) ->
                oldItem.post == newItem.post &&
                oldItem.comments.size == newItem.comments.size &&
                oldItem.reactions.size == newItem.reactions.size &&
                oldItem.commentUsernames.size == newItem.commentUsernames.size
            }
        }.onEach { 
            logCacheTest("CONVERSATION", "Flow emitting ${it.size} posts with full details")
        }.flowOn(Dispatchers.IO)
    }

    /**
     * A success stores every friend and leaves the function through the inline onSuccess. Failures
     * are only logged, and no flag or error is set.
     */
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
                delay(RETRY_DELAY_MS * attempts) // Linear backoff
            }
        }
    }

    /**
     * A success that holds null falls through both branches and is retried like a failure, without
     * setting refreshError. On success the connection row is stored through insertRemoteConnection
     * before its posts are cached, so the connection flow can emit before all posts arrive.
     */
    private suspend fun refreshConversationWithRetry(connectionId: String) {
        var attempts = 0

        while (attempts < MAX_RETRY_ATTEMPTS) {
            try {
                _isRefreshingConnections.value = true
                _refreshError.value = null
                logCacheTest("CONVERSATION_REFRESH", "Refreshing conversation for connection: $connectionId")

                firestoreService.getConnectionById(connectionId)
                    .onSuccess { connection ->
                        if (connection != null) {
                            // Store this connection alone, leaving the user's other cached connections
                            insertRemoteConnection(connection)

                            // Refresh posts
                            cacheConnectionPosts(connection, "CONVERSATION_REFRESH")
                            logCacheTest("CONVERSATION_REFRESH", "Successfully refreshed conversation")
                            _isRefreshingConnections.value = false
                            return
                        }
                    }
                    .onFailure { error ->
                        logCacheTest("CONVERSATION_REFRESH", "Attempt ${attempts + 1} failed: ${error.message}")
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

    /**
     * Clears the tables through clearAllUserDataTables inside one transaction, then prints the row
     * counts from getDatabaseStats. Errors are printed, not thrown, so the caller is not told
     * whether the clear happened.
     */
    override suspend fun clearAllUserData() {
        withContext(Dispatchers.IO) {
            try {
                // Clear all local database data within a transaction
                database.runInTransaction {
                    clearAllUserDataTables()
                }

                // Debug: Verify database is actually empty
                val stats = getDatabaseStats()
                println("DEBUG_SIGNOUT: Database stats after clear: $stats")

                println("DEBUG_SIGNOUT: Repository data cleared successfully")

            } catch (e: Exception) {
                println("DEBUG_SIGNOUT: Error clearing database: ${e.message}")
            }
        }
    }

    /**
     * Row counts per table, or an empty map if any count fails
     */
    private suspend fun getDatabaseStats(): Map<String, Int> {
        // Each count is a separate query, read outside any transaction.
        return try {
            val userCount = database.userDao().getUserCount()
            val postCount = database.postDao().getPostCount()
            val connectionCount = database.connectionDao().getConnectionCount()
            val commentCount = database.commentDao().getCommentCount()
            val reactionCount = database.reactionDao().getReactionCount()
            val usernameCount = database.usernameDao().getUsernameCount()

            mapOf(
                "users" to userCount,
                "posts" to postCount,
                "connections" to connectionCount,
                "comments" to commentCount,
                "reactions" to reactionCount,
                "usernames" to usernameCount
            )
        } catch (e: Exception) {
            println("DEBUG_CLEAR_DB: Error getting database stats: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Get cached user directly from local database
     */
    override suspend fun getCachedUser(userId: String): FirestoreUser? {
        // Reads the cache only. Returns null both when no row exists and when the read throws.
        return try {
            val userEntity = database.userDao().getUserByIdSuspend(userId)
            userEntity?.toFirestoreUser()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting cached user: ${e.message}")
            null
        }
    }
}
