/*
 * Holds the home feed state as read-only StateFlows that the UI reads: the post list, a loading
 * flag, an initial-load-complete flag, an error message and the active filter. Creating the
 * ViewModel starts one posts load and two collectors on the repository's refresh state and refresh
 * error. A load cancels the previous collection, reads the signed-in Firebase user, picks a
 * repository flow by filter and copies each emitted list into posts. The loading and completion
 * flags are set by the refresh-state collector, not by post emissions, through the plain field
 * hasSeenNetworkData. setFilter clears hasSeenNetworkData and the completion flag before it
 * reloads.
 */
package org.elleria.peers.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.models.Post

/**
 * The repository must provide isRefreshingPosts, refreshError, getUserPosts and
 * getPostsSharedWithUserFromConnections, which are all used below.
 */
class HomeViewModel(
    private val repository: PeersRepository,
) : ViewModel() {

    /**
     * Each emission of the active flow replaces the whole list; nothing is appended or merged.
     */
    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    // Loading state for the main list
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Track if initial load is complete
    private val _initialLoadComplete = MutableStateFlow(false)
    val initialLoadComplete: StateFlow<Boolean> = _initialLoadComplete.asStateFlow()

    // Track if we've seen network data at least once (to handle cache vs network)
    private var hasSeenNetworkData = false

    /**
     * A null value means there is no error. The refreshError collector, the flow's catch block and
     * loadPosts' failure branches all set it. It is cleared when a refresh starts, when a list
     * arrives, or by clearError.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Starts at EVERYONE_ACTIVITY, so the load started from init queries posts shared with the
     * user from connections.
     */
    private val _currentFilter = MutableStateFlow(ActivityFilter.EVERYONE_ACTIVITY)
    val currentFilter: StateFlow<ActivityFilter> = _currentFilter.asStateFlow()

    /**
     * Kept so that each new load can cancel the old collection. Otherwise the flow of an earlier
     * filter could keep writing to _posts after a newer one started.
     */
    private var postsJob: Job? = null

    init {
        println("DEBUG_HOMEVIEWMODEL_INIT: ViewModel initialized")
        println("DEBUG_HOMEVIEWMODEL_INIT: Initial state - posts: ${_posts.value.size}, isLoading: ${_isLoading.value}, initialLoadComplete: ${_initialLoadComplete.value}")

        // loadPosts only launches a coroutine and returns, so the observers below start at once
        // and do not wait for the first posts.
        loadPosts()

        // Observe repository refreshing state
        observeRefreshStates()
    }

    /**
     * The two collectors run for the ViewModel's whole life and are not stored in postsJob, so
     * loadPosts never cancels them.
     */
    private fun observeRefreshStates() {
        println("DEBUG_HOMEVIEWMODEL_OBSERVER: Setting up refresh state observers")

        // Observe posts refresh state
        viewModelScope.launch {
            // Trace from a fresh start: true arrives, so isLoading becomes true. Then false
            // arrives, and the third block sets hasSeenNetworkData, initialLoadComplete true and
            // isLoading false. After that, true leaves isLoading untouched and false takes the
            // else-if and sets it false. If the first value collected is false, the third block
            // marks the load complete at once.
            repository.isRefreshingPosts.collect { isRefreshing ->
                println("DEBUG_HOMEVIEWMODEL_REFRESH: Repository isRefreshing changed to: $isRefreshing")
                println("DEBUG_HOMEVIEWMODEL_REFRESH: Current state - posts.size: ${_posts.value.size}, initialLoadComplete: ${_initialLoadComplete.value}, hasSeenNetworkData: $hasSeenNetworkData")

                // Handle cache vs network loading logic
                val shouldShowLoading = isRefreshing && !hasSeenNetworkData
                println("DEBUG_HOMEVIEWMODEL_REFRESH: Should show loading: $shouldShowLoading")

                // Only show loading if we haven't seen network data yet
                if (shouldShowLoading) {
                    _isLoading.value = true
                    println("DEBUG_HOMEVIEWMODEL_REFRESH: ✅ Setting isLoading = true")
                } else if (!isRefreshing && hasSeenNetworkData) {
                    // Network refresh completed, turn off loading
                    _isLoading.value = false
                    println("DEBUG_HOMEVIEWMODEL_REFRESH: ❌ Setting isLoading = false (refresh complete)")
                }

                // Clear error when new refresh starts
                if (isRefreshing) {
                    // Clears the message at the start of each refresh, so an old error does not
                    // outlast a retry.
                    _error.value = null
                    println("DEBUG_HOMEVIEWMODEL_REFRESH: Cleared error state")
                }

                // Only mark as complete once we've seen actual network data (not just cache)
                if (!isRefreshing && !hasSeenNetworkData) {
                    // This block runs once per filter, because it is guarded by hasSeenNetworkData
                    // and only setFilter sets that field back to false.
                    hasSeenNetworkData = true
                    _initialLoadComplete.value = true
                    _isLoading.value = false
                    println("DEBUG_HOMEVIEWMODEL_REFRESH: ✅ Network refresh complete - set hasSeenNetworkData: true, initialLoadComplete: true, isLoading: false")
                }

                println("DEBUG_HOMEVIEWMODEL_REFRESH: Final state - isLoading: ${_isLoading.value}")
            }
        }

        // Observe errors from refresh operations
        viewModelScope.launch {
            // A null emission does nothing, so this collector never clears _error. Setting
            // hasSeenNetworkData here means later refresh starts will not show the loading
            // indicator.
            repository.refreshError.collect { errorMessage ->
                println("DEBUG_HOMEVIEWMODEL_ERROR: Repository error changed to: $errorMessage")
                errorMessage?.let {
                    _error.value = it
                    // Error occurred, stop loading and mark as complete
                    _isLoading.value = false
                    _initialLoadComplete.value = true
                    hasSeenNetworkData = true
                    println("DEBUG_HOMEVIEWMODEL_ERROR: Set error state - isLoading: false, initialLoadComplete: true, hasSeenNetworkData: true")
                }
            }
        }
    }

    fun setFilter(filter: ActivityFilter) {
        println("DEBUG_HOMEVIEWMODEL_FILTER: setFilter called with: $filter")
        println("DEBUG_HOMEVIEWMODEL_FILTER: Current filter: ${_currentFilter.value}")

        // Choosing the filter that is already active skips the reload, so the current collection
        // keeps running.
        if (_currentFilter.value != filter) {
            println("DEBUG_HOMEVIEWMODEL_FILTER: Filter changed from ${_currentFilter.value} to $filter")
            _currentFilter.value = filter

            // Reset loading state
            val oldInitialLoad = _initialLoadComplete.value
            val oldHasSeenNetwork = hasSeenNetworkData
            // After this reset, the new filter's first refresh shows loading again, and
            // initialLoadComplete waits for that refresh to end. _isLoading is not touched here;
            // loadPosts sets it to true because hasSeenNetworkData is now false.
            _initialLoadComplete.value = false
            hasSeenNetworkData = false
            println("DEBUG_HOMEVIEWMODEL_FILTER: Reset state - initialLoadComplete: $oldInitialLoad->false, hasSeenNetworkData: $oldHasSeenNetwork->false")

            loadPosts()
        } else {
            println("DEBUG_HOMEVIEWMODEL_FILTER: Filter unchanged, no action needed")
        }
    }

    /**
     * Returns at once; the launched coroutine does the work. It is called from init, setFilter and
     * both refresh methods.
     */
    fun loadPosts() {
        println("DEBUG_HOMEVIEWMODEL_LOAD: ========== loadPosts() called ==========")
        println("DEBUG_HOMEVIEWMODEL_LOAD: Current state before load:")
        println("DEBUG_HOMEVIEWMODEL_LOAD: - posts.size: ${_posts.value.size}")
        println("DEBUG_HOMEVIEWMODEL_LOAD: - isLoading: ${_isLoading.value}")
        println("DEBUG_HOMEVIEWMODEL_LOAD: - initialLoadComplete: ${_initialLoadComplete.value}")
        println("DEBUG_HOMEVIEWMODEL_LOAD: - hasSeenNetworkData: $hasSeenNetworkData")
        println("DEBUG_HOMEVIEWMODEL_LOAD: - currentFilter: ${_currentFilter.value}")

        // The previous collection is cancelled before the new job is assigned, so at most one
        // posts flow writes to the state at a time.
        postsJob?.cancel()
        println("DEBUG_HOMEVIEWMODEL_LOAD: Cancelled previous job")

        postsJob = viewModelScope.launch {
            try {
                // The user id is read once for each load. A sign-in change is only picked up on
                // the next loadPosts call.
                val userId = Firebase.auth.currentUser?.uid
                println("DEBUG_HOMEVIEWMODEL_LOAD: Current user ID: $userId")

                if (userId != null) {
                    // Only show loading if we haven't seen network data yet
                    val shouldShowInitialLoading = !hasSeenNetworkData
                    println("DEBUG_HOMEVIEWMODEL_LOAD: Should show loading: $shouldShowInitialLoading")
                    println("DEBUG_HOMEVIEWMODEL_LOAD: - hasSeenNetworkData: $hasSeenNetworkData")

                    // When hasSeenNetworkData is true, as it is on a later refresh, the current
                    // list stays on screen with no loading indicator until the new flow emits.
                    if (shouldShowInitialLoading) {
                        _isLoading.value = true
                        println("DEBUG_HOMEVIEWMODEL_LOAD: ✅ Set isLoading = true")
                    }

                    // The when expression has no else branch, so it covers every ActivityFilter
                    // constant. Adding a constant requires a new branch here.
                    val postsFlow = when (_currentFilter.value) {
                        ActivityFilter.MY_ACTIVITY -> {
                            println("DEBUG_HOMEVIEWMODEL_LOAD: Loading MY_ACTIVITY posts for user: $userId")
                            repository.getUserPosts(userId)
                        }
                        ActivityFilter.EVERYONE_ACTIVITY -> {
                            println("DEBUG_HOMEVIEWMODEL_LOAD: Loading EVERYONE_ACTIVITY posts for user: $userId")
                            repository.getPostsSharedWithUserFromConnections(userId)
                        }
                    }

                    // catch only handles errors thrown upstream of it. An exception thrown inside
                    // collect goes to the outer try instead. collect suspends for as long as the
                    // flow keeps emitting, so this coroutine stays alive until it is cancelled or
                    // the flow completes.
                    postsFlow
                        .catch { e ->
                            if (e is CancellationException) {
                                // Cancellation is not an error
                            } else {
                                // Besides showing the message, this marks the load finished, so
                                // the UI does not wait on a refresh that may never complete.
                                println("DEBUG_HOMEVIEWMODEL_ERROR: Flow error: ${e.message}")
                                _error.value = "Error loading posts: ${e.message}"
                                // Always stop loading on error
                                _isLoading.value = false
                                _initialLoadComplete.value = true
                                hasSeenNetworkData = true
                                println("DEBUG_HOMEVIEWMODEL_ERROR: Set error state - isLoading: false, initialLoadComplete: true, hasSeenNetworkData: true")
                            }
                        }
                        .collect { postList ->
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: ========== Posts Flow Emission ==========")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Received ${postList.size} posts")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Previous posts count: ${_posts.value.size}")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Current initialLoadComplete: ${_initialLoadComplete.value}")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Current hasSeenNetworkData: $hasSeenNetworkData")

                            // Log post IDs for debugging
                            postList.forEachIndexed { index, post ->
                                println("DEBUG_HOMEVIEWMODEL_COLLECT: Post $index: ${post.id} by ${post.ownerUsername}")
                            }

                            // An empty emission also replaces the list, which empties the feed.
                            _posts.value = postList
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: ✅ Updated _posts.value to ${postList.size} posts")

                            // Don't mark completion here - let the refresh state handle that
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Let refresh state observer handle completion")

                            // Clear error state
                            if (_error.value != null) {
                                // A list arriving means the source is working again, so any
                                // earlier error is cleared.
                                val oldError = _error.value
                                _error.value = null
                                println("DEBUG_HOMEVIEWMODEL_COLLECT: ✅ Cleared error: $oldError")
                            }

                            println("DEBUG_HOMEVIEWMODEL_COLLECT: Final state after collect:")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: - posts.size: ${_posts.value.size}")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: - isLoading: ${_isLoading.value}")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: - initialLoadComplete: ${_initialLoadComplete.value}")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: - hasSeenNetworkData: $hasSeenNetworkData")
                            println("DEBUG_HOMEVIEWMODEL_COLLECT: =========================================")
                        }
                } else {
                    println("DEBUG_HOMEVIEWMODEL_ERROR: User not logged in")
                    // No flow is collected when there is no user. The load is marked finished at
                    // once, and hasSeenNetworkData is set, so later refreshes will not show
                    // loading.
                    _error.value = "User not logged in"
                    // Always stop loading
                    _isLoading.value = false
                    _initialLoadComplete.value = true
                    hasSeenNetworkData = true
                }
            } catch (e: CancellationException) {
                println("DEBUG_HOMEVIEWMODEL_LOAD: Load posts cancelled")
                // Rethrowing lets the coroutine end as cancelled. This catch must stay above the
                // Exception catch, because CancellationException is also an Exception and would
                // otherwise be reported as an error.
                throw e
            } catch (e: Exception) {
                println("DEBUG_HOMEVIEWMODEL_ERROR: ViewModel error: ${e.message}")
                e.printStackTrace()
                // On this path, _posts keeps whatever list it held before.
                _error.value = "Error: ${e.message}"
                // Always stop loading on exception
                _isLoading.value = false
                _initialLoadComplete.value = true
                hasSeenNetworkData = true
            }
        }

        println("DEBUG_HOMEVIEWMODEL_LOAD: loadPosts() setup complete")
        println("DEBUG_HOMEVIEWMODEL_LOAD: ===============================================")
    }

    /**
     * Call this method when HomeScreen becomes visible (e.g., on ON_RESUME)
     * to reload the posts.
     */
    fun refreshOnPageVisible() {
        // Does the same as refreshPosts: both only call loadPosts. The visible list stays until
        // the new flow emits.
        println("DEBUG_HOMEVIEWMODEL_REFRESH: refreshOnPageVisible() called")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: Current state:")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - posts.size: ${_posts.value.size}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - isLoading: ${_isLoading.value}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - initialLoadComplete: ${_initialLoadComplete.value}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - hasSeenNetworkData: $hasSeenNetworkData")

        // Reload posts
        loadPosts()

        // hasSeenNetworkData is not reset here
    }

    /**
     * A manual refresh does not reset hasSeenNetworkData or initialLoadComplete, so the loading
     * flag comes only from the repository's refresh state.
     */
    fun refreshPosts() {
        println("DEBUG_HOMEVIEWMODEL_REFRESH: refreshPosts() manual refresh called")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: Current state:")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - posts.size: ${_posts.value.size}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - isLoading: ${_isLoading.value}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - initialLoadComplete: ${_initialLoadComplete.value}")
        println("DEBUG_HOMEVIEWMODEL_REFRESH: - hasSeenNetworkData: $hasSeenNetworkData")

        loadPosts()
    }

    fun clearError() {
        val oldError = _error.value
        // The error comes back only when one of the producers listed at _error sets it again.
        _error.value = null
        println("DEBUG_HOMEVIEWMODEL_ERROR: clearError() called - cleared: $oldError")
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the posts collection. The observer coroutines belong to viewModelScope, which
        // the framework cancels when the ViewModel is cleared.
        postsJob?.cancel()
        println("DEBUG_HOMEVIEWMODEL_CLEANUP: ViewModel cleared - cancelled jobs")
    }
}
