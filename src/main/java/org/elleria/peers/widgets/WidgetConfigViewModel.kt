/*
 * Keeps the state of the widget configuration screen in one StateFlow, merging the saved widget
 * preferences with the signed-in user's connections fetched from Firestore. On creation it starts
 * collecting the two preference flows and, in a separate coroutine, loads connections, so both
 * paths write into the same _uiState. Each toggle works out the new values, saves them through the
 * repository and then updates local state. showEveryone is always derived: it is true only when
 * showMyPosts is on, the count of selected ids equals the count of loaded connections, and at
 * least one connection exists.
 */
package org.elleria.peers.widgets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.firebase.FirebaseFirestoreService

class WidgetConfigViewModel(
    private val preferencesRepository: WidgetPreferencesRepository,
    private val firestoreService: FirebaseFirestoreService,
    private val authService: AuthService
) : ViewModel() {
    
    /**
     * Shared by the preference collector, loadConnections and the toggles; every write copies the
     * current value, so fields set by another path are kept.
     */
    private val _uiState = MutableStateFlow(WidgetConfigUiState())
    val uiState: StateFlow<WidgetConfigUiState> = _uiState
    
    /**
     * The combine emits again whenever either preference flow emits. If preferences arrive before
     * connections have loaded, connections is still empty, so showEveryone comes out false until
     * loadConnections works it out again with the real friend list.
     */
    init {
        // Load saved preferences when ViewModel is initialized
        viewModelScope.launch {
            // Combine SelectedConnections with ShowMyPosts to update UI
            combine(
                preferencesRepository.selectedConnections,
                preferencesRepository.showMyPosts
            ) { connections, showMyPosts ->
                _uiState.value.copy(
                    selectedConnectionIds = connections,
                    showMyPosts = showMyPosts,
                    showEveryone = showMyPosts && 
                        connections.size == _uiState.value.connections.size &&
                        _uiState.value.connections.isNotEmpty()
                )
            }
                .collect { state ->
                    _uiState.value = state
                }
        }
        
        // Load connections separately
        loadConnections()
    }
    
    /**
     * Sets isLoading and clears any old error first. Each early exit (not signed in, no uid,
     * failed Result) and the catch block set isLoading back to false with an error message.
     */
    private fun loadConnections() {
        viewModelScope.launch {
            try {
                // Set loading state
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
                
                println("DEBUG_WIDGET: Starting to load connections")
                
                // Check if user is signed in
                if (!authService.isUserSignedIn()) {
                    println("DEBUG_WIDGET: User not signed in")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Not logged in"
                    )
                    return@launch
                }
                
                // Get current user ID
                val userId = Firebase.auth.currentUser?.uid
                // The auth service check and Firebase.auth.currentUser are read separately, so the
                // uid is still checked for null after the sign-in check passes.
                if (userId == null) {
                    println("DEBUG_WIDGET: Current user ID is null")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "User ID not available"
                    )
                    return@launch
                }
                
                println("DEBUG_WIDGET: Current user ID: $userId")
                println("DEBUG_WIDGET: Fetching user connections")
                
                // Get user's connections
                val connectionsResult = firestoreService.getUserConnections(userId)
                
                // getUserConnections returns a Result; a failure with no exception message is
                // reported as "Unknown error".
                if (connectionsResult.isFailure) {
                    val error = connectionsResult.exceptionOrNull()?.message ?: "Unknown error"
                    println("DEBUG_WIDGET: Failed to load connections: $error")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Failed to load connections: $error"
                    )
                    return@launch
                }
                
                // A null success value is treated as no connections, which gives an empty friend
                // list and keeps showEveryone false.
                val connections = connectionsResult.getOrNull() ?: emptyList()
                println("DEBUG_WIDGET: Loaded ${connections.size} connections")
                
                // Map connections to WidgetFriends
                val friends = connections.map { connection ->
                    // Determine which user is the friend (not the current user)
                    val friendId: String
                    val friendName: String
                    
                    // Each connection stores both users, and the friend is the side that is not
                    // the current user. Example: user1Id "a", user2Id "b" and current user "b"
                    // take the else branch and give friend "a". A connection where neither id
                    // matches also yields user1.
                    if (connection.user1Id == userId) {
                        // Current user is user1, so friend is user2
                        friendId = connection.user2Id
                        friendName = connection.user2Name
                    } else {
                        // Current user is user2, so friend is user1
                        friendId = connection.user1Id
                        friendName = connection.user1Name
                    }
                    
                    WidgetFriend(friendId, friendName)
                }
                
                println("DEBUG_WIDGET: Processed ${friends.size} friends from connections")
                
                // Update UI state with the friends list
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    connections = friends,
                    showEveryone = _uiState.value.showMyPosts && 
                        _uiState.value.selectedConnectionIds.size == friends.size && 
                        friends.isNotEmpty()
                )
                println("DEBUG_WIDGET: Updated UI state with connections")
                
            } catch (e: Exception) {
                // Handle any unexpected errors
                println("DEBUG_WIDGET: Exception loading connections: ${e.message}")
                // A null exception message appears as the text null in the error string.
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error loading connections: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Builds the new list from the current state before launching, so two quick taps each read
     * whatever the state holds at that moment. Example: selected [a], connections [a, b] and
     * showMyPosts on; toggling b gives [a, b], 2 equals 2, so showEveryone becomes true.
     */
    fun toggleConnection(userId: String) {
        val currentSelected = _uiState.value.selectedConnectionIds.toMutableList()
        if (currentSelected.contains(userId)) {
            currentSelected.remove(userId)
        } else {
            currentSelected.add(userId)
        }
        
        // Local state is updated only after the save call returns, and the preference collector
        // may then emit the same list again.
        viewModelScope.launch {
            preferencesRepository.saveSelectedConnections(currentSelected)
            
            // Update local state to reflect changes
            _uiState.value = _uiState.value.copy(
                selectedConnectionIds = currentSelected,
                showEveryone = _uiState.value.showMyPosts && 
                    currentSelected.size == _uiState.value.connections.size &&
                    _uiState.value.connections.isNotEmpty()
            )
        }
    }
    
    /**
     * Turning showMyPosts off always clears showEveryone. Turning it on sets showEveryone only if
     * every loaded connection is already selected, by count.
     */
    fun toggleShowMyPosts() {
        val newState = !_uiState.value.showMyPosts
        viewModelScope.launch {
            preferencesRepository.saveShowMyPosts(newState)
            
            // Update local state to reflect changes
            _uiState.value = _uiState.value.copy(
                showMyPosts = newState,
                showEveryone = newState && 
                    _uiState.value.selectedConnectionIds.size == _uiState.value.connections.size &&
                    _uiState.value.connections.isNotEmpty()
            )
        }
    }
    
    /**
     * Turning it on selects every loaded connection id and turns showMyPosts on. Turning it off
     * clears the selection and turns showMyPosts off. In both cases the two preferences are
     * written in one call.
     */
    fun toggleShowEveryone() {
        val newState = !_uiState.value.showEveryone
        viewModelScope.launch {
            if (newState) {
                // If turning ON "show everyone", select all connections and enable showMyPosts
                val allConnectionIds = _uiState.value.connections.map { it.userId }
                preferencesRepository.saveAllPreferences(allConnectionIds, true)
                
                // Update local state
                _uiState.value = _uiState.value.copy(
                    selectedConnectionIds = allConnectionIds,
                    showMyPosts = true,
                    showEveryone = true
                )
            } else {
                // If turning OFF "show everyone", deselect all connections and disable showMyPosts
                preferencesRepository.saveAllPreferences(emptyList(), false)
                
                // Update local state
                _uiState.value = _uiState.value.copy(
                    selectedConnectionIds = emptyList(),
                    showMyPosts = false,
                    showEveryone = false
                )
            }
        }
    }
    
    /**
     * Writes the current selection and showMyPosts together and does not change the UI state.
     */
    fun saveAndReturn() {
        // Save all preferences
        viewModelScope.launch {
            preferencesRepository.saveAllPreferences(
                _uiState.value.selectedConnectionIds,
                _uiState.value.showMyPosts
            )
        }
    }
    
    /**
     * Runs the whole load again, which first sets isLoading and clears the previous error.
     */
    fun retryLoadConnections() {
        loadConnections()
    }
}
