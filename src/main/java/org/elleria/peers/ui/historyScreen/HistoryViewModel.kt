/*
 * Supplies the signed-in user's display name, connections, friends and the latest activity time
 * per connection, each exposed as a read-only StateFlow over a private MutableStateFlow.
 * Construction starts a one-shot cached-name lookup, a collector of the repository's user flow,
 * and paired collectors for connections and friends. Each loader cancels its stored Job before
 * relaunching in viewModelScope, so a refresh restarts collection instead of stacking duplicate
 * collectors. Failures go into one shared error string, and each loader clears only messages
 * containing its own keyword. Every emitted connection list starts a fan-out that rebuilds the
 * last-activity map.
 */
package org.elleria.peers.ui.historyScreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.messaging.NotificationService
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser

/**
 * The repository supplies every data flow and refresh call; the notification service is used only
 * by sendInviteAcceptedNotification.
 */
class HistoryViewModel(
    private val peersRepository: PeersRepository,
    private val notificationService: NotificationService
) : ViewModel() {
    
    private val TAG = "DEBUG_HistoryViewModel"
    
    // Expose repository refresh states
    val isRefreshingConnections = peersRepository.isRefreshingConnections
    /**
     * These are passed through unchanged, so the UI observes the repository's own refresh flags
     * and error, separate from the error flow held here.
     */
    val isRefreshingUser = peersRepository.isRefreshingUser
    val refreshError = peersRepository.refreshError
    
    // Loading states for UI indication
    private val _isLoading = MutableStateFlow(false)
    /**
     * Set true only when no connections are held at load start, and set false by the first
     * emission, a caught flow error or an exception.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // Error state for user feedback
    private val _error = MutableStateFlow<String?>(null)
    /**
     * All loaders share this one message, so a later failure overwrites an earlier one. For
     * example, "Error loading connections: timeout" contains "connections", so the next connection
     * emission clears it, while a user-data emission leaves it.
     */
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * Written by both loadCachedUsername and loadUserData, which run concurrently from init, so
     * the last write wins; the notification title also reads it.
     */
    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()
    
    // Tracks whether user data has been loaded
    private val _userDataLoaded = MutableStateFlow(false)
    
    private val _userConnections = MutableStateFlow<List<Connection>>(emptyList())
    val userConnections: StateFlow<List<Connection>> = _userConnections.asStateFlow()
    
    private val _userFriends = MutableStateFlow<List<FirestoreUser>>(emptyList())
    val userFriends: StateFlow<List<FirestoreUser>> = _userFriends.asStateFlow()
    
    // Map to track last post time for each connection
    private val _connectionLastPostTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Maps a connection id to the latest timestamp emitted for it.
     */
    val connectionLastPostTimes: StateFlow<Map<String, Long>> = _connectionLastPostTimes.asStateFlow()
    
    /**
     * Each load method cancels its own handle before replacing it.
     */
    private var connectionsJob: Job? = null
    private var friendsJob: Job? = null
    private var userJob: Job? = null
    
    /**
     * Launch order here does not fix completion order, since each loader suspends in its own
     * coroutine.
     */
    init {
        println("$TAG: ViewModel initialized")
        loadCachedUsername()
        loadUserData()
        loadUserConnectionsAndFriends()
    }
    
    /**
     * Chooses a name in this order: the cached userName, then the part of the cached email before
     * "@", then "Peer". For example, a blank userName with email "name@host" gives "name".
     */
    private fun loadCachedUsername() {
        viewModelScope.launch {
            try {
                val auth = Firebase.auth
                val currentUser = auth.currentUser
                val userId = currentUser?.uid

                // With no signed-in user the repository is never queried.
                if (userId == null) {
                    _username.value = "Guest"
                    return@launch
                }
                
                // Try the local cache first
                val cachedUser = peersRepository.getCachedUser(userId)
                if (cachedUser != null) {
                    val displayName = when {
                        cachedUser.userName.isNotBlank() -> cachedUser.userName
                        cachedUser.email.isNotBlank() -> cachedUser.email.substringBefore("@")
                        else -> "Peer"
                    }
                    _username.value = displayName
                    println("$TAG: Cached username loaded: $displayName")
                } else {
                    // Fallback to auth user info if no cached data
                    val displayName = currentUser?.displayName
                        ?: currentUser?.email?.substringBefore("@")
                        ?: "Peer"
                    // Unlike the cache branch, `?:` only skips null, so a blank but non-null
                    // displayName is kept as it is.
                    _username.value = displayName
                    println("$TAG: Using fallback username: $displayName")
                }
            } catch (e: Exception) {
                // Any exception from auth or the cache lookup resets the name to "Peer".
                println("$TAG: Error loading cached username: ${e.message}")
                _username.value = "Peer"
            }
        }
    }

    /**
     * Notifies the given user that the current user has accepted their invite.
     *
     * @param userId The ID of the user to notify.
     */
    fun sendInviteAcceptedNotification(userId: String) {
        // The title uses whatever username holds at launch, which may still be "", "Guest", a
        // cached name or a live name.
        viewModelScope.launch {
            try {
                val result = notificationService.sendInviteAcceptedNotification(
                    userId,
                    "${_username.value} has accepted your invite",
                    "Your Peer group is growing!"
                )
                // Failures reported through the Result are logged here, and thrown exceptions are
                // logged below; neither reaches the error flow.
                result.onSuccess {
                    println("Notification Sent")
                } .onFailure { error ->
                    println("Failed to send notifications: ${error.message}")
                }
            } catch (e: Exception) {
                println("Error sending notifications: ${e.message}")
            }
        }
    }

    /**
     * Called when the page becomes visible; reloads user data and connections.
     */
    fun refreshOnPageVisible() {
        // This reruns the live loaders but not loadCachedUsername, so the name already shown stays
        // until the user flow emits.
        println("$TAG: Page visible refresh triggered")
        loadUserData()
        loadUserConnectionsAndFriends()
    }
    
    private fun loadUserData() {
        // Cancel existing job
        userJob?.cancel()
        
        // Cancelling first leaves only one getUserById collector writing the name. That collector
        // runs until the flow completes or the job is cancelled.
        userJob = viewModelScope.launch {
            try {
                val auth = Firebase.auth
                val currentUser = auth.currentUser
                val userId = currentUser?.uid

                // The loaded flag is set even without a user, so it never stays false after a
                // finished attempt.
                if (userId == null) {
                    println("$TAG: No authenticated user found")
                    _username.value = "Guest"
                    _userDataLoaded.value = true
                    return@launch
                }
                
                println("$TAG: Loading user data for userId: $userId")
                
                // Get user data from repository
                peersRepository.getUserById(userId)
                    .catch { e ->
                        if (e !is kotlinx.coroutines.CancellationException) {
                            println("$TAG: Error in user data flow: ${e.message}")
                            // The catch operator absorbs upstream errors, so the flow then ends
                            // normally and the outer handlers are skipped. Cancellation is
                            // excluded so that a restart is not reported as a failure.
                            _error.value = "Error loading user data: ${e.message}"
                        }
                    }
                    .collect { user ->
                        println("$TAG: User data received: $user")
                        // A null user leaves whichever name was set earlier.
                        if (user != null) {
                            val displayName = when {
                                user.userName.isNotBlank() -> user.userName
                                user.email.isNotBlank() -> user.email.substringBefore("@")
                                else -> "Peer"
                            }
                            _username.value = displayName
                            _userDataLoaded.value = true
                            println("$TAG: Username updated to: $displayName")
                            
                            // Clear any previous errors when user data loads successfully
                            if (_error.value?.contains("user data") == true) {
                                // Only messages mentioning "user data" are cleared, so a pending
                                // connections error survives.
                                _error.value = null
                            }
                        } else {
                            println("$TAG: User data is null, keeping cached username")
                            _userDataLoaded.value = true
                        }
                    }
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("$TAG: User data loading cancelled")
                // The rethrow must stay ahead of the generic handler; otherwise every
                // refresh-triggered cancel would be recorded as a user-data error and cancellation
                // would be swallowed.
                throw e
            } catch (e: Exception) {
                println("$TAG: Exception loading user data: ${e.message}")
                _error.value = "Error loading user data: ${e.message}"
                // The data is marked as loaded even on failure.
                _userDataLoaded.value = true
            }
        }
    }
    
    /**
     * Connections and friends load in two independent jobs. Only the connections job touches the
     * error and loading flows.
     */
    private fun loadUserConnectionsAndFriends() {
        // Cancel existing jobs
        connectionsJob?.cancel()
        friendsJob?.cancel()
        
        // Load connections with caching
        connectionsJob = viewModelScope.launch {
            try {
                val auth = Firebase.auth
                val currentUser = auth.currentUser
                val userId = currentUser?.uid

                // When signed out, the connections job reports an error while the friends job
                // below returns silently.
                if (userId == null) {
                    _error.value = "User not logged in"
                    return@launch
                }
                
                println("$TAG: Loading connections for userId: $userId")
                
                // Set loading true only if this is the first load (no cached data)
                if (_userConnections.value.isEmpty()) {
                    // On later refreshes the existing list stays shown and the spinner stays off.
                    _isLoading.value = true
                    println("$TAG: Setting loading to true (no cached connections)")
                }
                
                peersRepository.getUserConnectionsWithCaching(userId)
                    .catch { e ->
                        if (e !is kotlinx.coroutines.CancellationException) {
                            println("$TAG: Error loading connections: ${e.message}")
                            _error.value = "Error loading connections: ${e.message}"
                            _isLoading.value = false
                        }
                    }
                    .collect { connections ->
                        println("$TAG: Connections loaded: ${connections.size}")
                        // Each emission replaces the whole list and restarts the last-activity
                        // fan-out for exactly that list.
                        _userConnections.value = connections
                        _isLoading.value = false
                        
                        // Clear any previous errors when connections load successfully
                        if (_error.value?.contains("connections") == true) {
                            _error.value = null
                        }
                        
                        // Load last post times for each connection
                        loadConnectionLastPostTimes(connections)
                    }
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("$TAG: Connections loading cancelled")
                throw e
            } catch (e: Exception) {
                println("$TAG: Exception loading connections: ${e.message}")
                _error.value = "Error loading connections: ${e.message}"
                _isLoading.value = false
            }
        }
        
        // Load friends (can be done in parallel)
        friendsJob = viewModelScope.launch {
            // Friends failures are only logged and never reach the error flow, so the previous
            // friends list stays on screen.
            try {
                val auth = Firebase.auth
                val currentUser = auth.currentUser
                val userId = currentUser?.uid

                if (userId == null) {
                    return@launch
                }
                
                println("$TAG: Loading friends for userId: $userId")
                peersRepository.getUserFriends(userId)
                    .catch { e ->
                        if (e !is kotlinx.coroutines.CancellationException) {
                            println("$TAG: Error loading friends: ${e.message}")
                            // Friends errors are only logged
                        }
                    }
                    .collect { friends ->
                        println("$TAG: Friends loaded: ${friends.size}")
                        // The list is replaced on every emission.
                        _userFriends.value = friends
                    }
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("$TAG: Friends loading cancelled")
                throw e
            } catch (e: Exception) {
                println("$TAG: Exception loading friends: ${e.message}")
                // Friends errors are only logged
            }
        }
    }
    
    /**
     * Load last post time for each connection
     */
    private var lastPostTimesJob: Job? = null

    /**
     * Starts one child coroutine per connection under a single parent, so cancelling
     * lastPostTimesJob stops all of them together. viewModelScope runs on the main dispatcher, so
     * the children's writes to the shared map do not overlap. With an empty list no child starts
     * and connectionLastPostTimes keeps its previous value.
     */
    private fun loadConnectionLastPostTimes(connections: List<Connection>) {
        // The map is rebuilt from empty on each call, and the previous call's collectors are
        // cancelled. A connection whose flow has not emitted has no entry.
        lastPostTimesJob?.cancel()
        lastPostTimesJob = viewModelScope.launch {
            try {
                val lastPostTimes = mutableMapOf<String, Long>()
                
                connections.forEach { connection ->
                    launch {
                        try {
                            peersRepository.getConnectionLastActivity(connection.id)
                                .catch { e ->
                                    println("$TAG: Error loading last post time for connection ${connection.id}: ${e.message}")
                                }
                                .collect { lastPostTimestamp ->
                                    lastPostTimes[connection.id] = lastPostTimestamp
                                    // A fresh copy is published on each emission. For example, if
                                    // connection A emits 100 and then B emits 200, observers see
                                    // {A=100} and then {A=100, B=200}.
                                    _connectionLastPostTimes.value = lastPostTimes.toMap()
                                    println("$TAG: Last post time for connection ${connection.id}: $lastPostTimestamp")
                                }
                        } catch (e: Exception) {
                            // Catching here keeps one connection's failure from cancelling the
                            // parent and its sibling collectors.
                            println("$TAG: Exception loading last post time for connection ${connection.id}: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                println("$TAG: Error loading connection last post times: ${e.message}")
            }
        }
    }
    
    /**
     * Refresh the user and reload all data
     */
    fun refreshData() {
        println("$TAG: Manual refresh triggered")
        // The shared error is cleared up front, so only failures from this refresh remain.
        _error.value = null
        
        // Refresh the user
        val auth = Firebase.auth
        val currentUser = auth.currentUser
        val userId = currentUser?.uid
        if (userId != null) {
            viewModelScope.launch {
                try {
                    // Nothing waits for this call; the loaders below restart at once, concurrently
                    // with it, and a false result is only logged.
                    val success = peersRepository.refreshUserById(userId)
                    if (!success) {
                        println("$TAG: User refresh failed")
                    }
                } catch (e: Exception) {
                    println("$TAG: Error refreshing user: ${e.message}")
                }
            }
        }
        
        // Reload user data and connections
        loadUserData()
        loadUserConnectionsAndFriends()
    }
    
    /**
     * Force refresh user data
     */
    fun forceRefreshUserData() {
        println("$TAG: Force refresh user data triggered")
        val auth = Firebase.auth
        val currentUser = auth.currentUser
        val userId = currentUser?.uid
        if (userId != null) {
            // Unlike refreshData, this waits for refreshUserById before restarting the user
            // loader, and it restarts the loader even when the refresh returns false. When signed
            // out, nothing happens.
            viewModelScope.launch {
                try {
                    val success = peersRepository.refreshUserById(userId)
                    if (success) {
                        println("$TAG: User refresh successful")
                    }
                    // Reload user data immediately after refresh
                    loadUserData()
                } catch (e: Exception) {
                    println("$TAG: Error force refreshing user: ${e.message}")
                }
            }
        }
    }
    
    /**
     * viewModelScope is itself cancelled when the ViewModel is cleared, which also stops
     * lastPostTimesJob and any refresh coroutines not held in a field.
     */
    override fun onCleared() {
        super.onCleared()
        // Cancel all jobs when ViewModel is cleared
        connectionsJob?.cancel()
        friendsJob?.cancel()
        userJob?.cancel()
        println("$TAG: ViewModel cleared")
    }
}
