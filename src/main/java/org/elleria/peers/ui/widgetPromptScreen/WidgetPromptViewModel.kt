/*
 * Holds the state for a screen that asks the user to add a home-screen widget: a randomly chosen
 * post to preview, a loading flag, an error message, whether a widget is already placed, and a
 * display name. Each load method launches a coroutine in viewModelScope that reads the signed-in
 * Firebase user, queries firestoreService and writes results into private MutableStateFlows, which
 * the UI observes through read-only StateFlow views. loadRandomPost tries posts shared with the
 * user first, falls back to the user's own posts, and clears the loading flag when it finishes.
 * Widget status and widget navigation are passed to WidgetUtil and run synchronously.
 */
package org.elleria.peers.ui.widgetPromptScreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Post
import org.elleria.peers.service.WidgetUtil

/**
 * All Firestore reads go through the injected service, while the signed-in user is read directly
 * from Firebase.auth on each call.
 */
class WidgetPromptViewModel(
    private val firestoreService: FirebaseFirestoreService
) : ViewModel() {

    /**
     * Stays null until a load succeeds, and loadRandomPost never resets it, so a later failed
     * reload keeps the earlier post visible while error is set.
     */
    private val _randomPost = MutableStateFlow<Post?>(null)
    val randomPost: StateFlow<Post?> = _randomPost.asStateFlow()
    
    /**
     * Starts true so the UI shows loading before any request runs; only loadRandomPost changes it,
     * so calling just loadUserData leaves it true.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    private val _isWidgetAdded = MutableStateFlow(false)
    val isWidgetAdded: StateFlow<Boolean> = _isWidgetAdded.asStateFlow()
    
    /**
     * Shown until loadUserData finds a user record, and kept as is when there is no signed-in
     * user, the fetch fails or the record is null.
     */
    private val _username = MutableStateFlow<String>("Peer")
    val username: StateFlow<String> = _username.asStateFlow()

    /**
     * Touches neither isLoading nor error, so a missing user or a failed lookup leaves no trace in
     * the UI state.
     */
    fun loadUserData() {
        println("DEBUG_WIDGET_PROMPT_VM: ========== Starting loadUserData ==========")
        
        viewModelScope.launch {
            val currentUser = Firebase.auth.currentUser
            if (currentUser != null) {
                val userId = currentUser.uid
                val userResult = firestoreService.getUserById(userId)
                
                // A failed Result writes nothing, so username keeps its previous value.
                if (userResult.isSuccess) {
                    val user = userResult.getOrNull()
                    if (user != null) {
                        _username.value = user.userName
                    }
                    println("DEBUG_WIDGET_PROMPT_VM: ========== loadUserData Completed ==========")
                }
            }
        }
    }

    fun loadRandomPost() {
        println("DEBUG_WIDGET_PROMPT_VM: ========== Starting loadRandomPost (fallback) ==========")
        
        viewModelScope.launch {
            try {
                println("DEBUG_WIDGET_PROMPT_VM: Setting loading state to true")
                // Reset at the start so a repeated call shows loading again and drops the message
                // from an earlier attempt.
                _isLoading.value = true
                _error.value = null
                
                println("DEBUG_WIDGET_PROMPT_VM: Step 1 - Getting current user...")
                val currentUser = Firebase.auth.currentUser
                if (currentUser != null) {
                    val userId = currentUser.uid
                    println("DEBUG_WIDGET_PROMPT_VM: ✅ User authenticated: $userId")
                    
                    // Try shared posts first
                    println("DEBUG_WIDGET_PROMPT_VM: Step 2 - Getting posts shared with user...")
                    // A failed Result here ends the attempt with an error; only a successful but
                    // empty list leads to the fallback to the user's own posts.
                    val postsResult = firestoreService.getPostsSharedWithUserFromConnections(userId)
                    
                    if (postsResult.isSuccess) {
                        // A null success value counts as an empty list, which also triggers the
                        // fallback.
                        val posts = postsResult.getOrNull() ?: emptyList()
                        println("DEBUG_WIDGET_PROMPT_VM: ✅ Retrieved ${posts.size} shared posts")
                        
                        // Log details of each shared post
                        posts.forEachIndexed { index, post ->
                            println("DEBUG_WIDGET_PROMPT_VM: Shared post $index: ${post.id} (owner: ${post.ownerId})")
                        }
                        
                        if (posts.isNotEmpty()) {
                            // The isNotEmpty check guards this, since random() on an empty range
                            // throws; with 3 posts the index is 0, 1 or 2, each equally likely.
                            val randomIndex = posts.indices.random()
                            val randomPost = posts[randomIndex]
                            println("DEBUG_WIDGET_PROMPT_VM: ✅ Selected random shared post at index $randomIndex")
                            
                            println("DEBUG_WIDGET_PROMPT_VM: Selected post details:")
                            println("DEBUG_WIDGET_PROMPT_VM:   - ID: ${randomPost.id}")
                            println("DEBUG_WIDGET_PROMPT_VM:   - Owner: ${randomPost.ownerId} (${randomPost.ownerUsername})")
                            println("DEBUG_WIDGET_PROMPT_VM:   - Created: ${randomPost.createdAt}")
                            println("DEBUG_WIDGET_PROMPT_VM:   - Storage URL: ${randomPost.storageUrl}")
                            println("DEBUG_WIDGET_PROMPT_VM:   - Shared with: ${randomPost.sharedWith.size} users")
                            
                            _randomPost.value = randomPost
                            println("DEBUG_WIDGET_PROMPT_VM: ✅ Random shared post loaded successfully")
                        } else {
                            println("DEBUG_WIDGET_PROMPT_VM: ⚠️ No shared posts found, trying user's own posts...")
                            
                            // Fallback to user's own posts
                            println("DEBUG_WIDGET_PROMPT_VM: Step 3 - Getting user's own posts...")
                            // Runs only when the shared query succeeded with no posts.
                            val userPostsResult = firestoreService.getUserPosts(userId)
                            
                            if (userPostsResult.isSuccess) {
                                val userPosts = userPostsResult.getOrNull() ?: emptyList()
                                println("DEBUG_WIDGET_PROMPT_VM: ✅ Retrieved ${userPosts.size} user posts")
                                
                                // Log details of each user post
                                userPosts.forEachIndexed { index, post ->
                                    println("DEBUG_WIDGET_PROMPT_VM: User post $index: ${post.id} (created: ${post.createdAt})")
                                }
                                
                                if (userPosts.isNotEmpty()) {
                                    val randomIndex = userPosts.indices.random()
                                    val randomPost = userPosts[randomIndex]
                                    println("DEBUG_WIDGET_PROMPT_VM: ✅ Selected random user post at index $randomIndex")
                                    
                                    println("DEBUG_WIDGET_PROMPT_VM: Selected user post details:")
                                    println("DEBUG_WIDGET_PROMPT_VM:   - ID: ${randomPost.id}")
                                    println("DEBUG_WIDGET_PROMPT_VM:   - Created: ${randomPost.createdAt}")
                                    println("DEBUG_WIDGET_PROMPT_VM:   - Storage URL: ${randomPost.storageUrl}")
                                    
                                    _randomPost.value = randomPost
                                    println("DEBUG_WIDGET_PROMPT_VM: ✅ Random user post loaded successfully")
                                } else {
                                    println("DEBUG_WIDGET_PROMPT_VM: ❌ No posts available to display")
                                    // Reached when both the shared and own-post queries succeeded
                                    // but returned nothing.
                                    _error.value = "No posts available to display"
                                }
                            } else {
                                // Falls back to "Unknown error" when the Result holds no throwable
                                // or the throwable has no message.
                                val errorMessage = userPostsResult.exceptionOrNull()?.message ?: "Unknown error"
                                println("DEBUG_WIDGET_PROMPT_VM: ❌ Failed to load user posts: $errorMessage")
                                _error.value = "Failed to load user posts: $errorMessage"
                            }
                        }
                    } else {
                        val errorMessage = postsResult.exceptionOrNull()?.message ?: "Unknown error"
                        println("DEBUG_WIDGET_PROMPT_VM: ❌ Failed to load shared posts: $errorMessage")
                        _error.value = "Failed to load shared posts: $errorMessage"
                    }
                } else {
                    println("DEBUG_WIDGET_PROMPT_VM: ❌ User not authenticated")
                    _error.value = "User not authenticated"
                }
            } catch (e: Exception) {
                println("DEBUG_WIDGET_PROMPT_VM: ❌ Exception: ${e.message}")
                e.printStackTrace()
                // Any exception thrown while reading the user or querying either source lands
                // here, so the screen gets a message instead of the coroutine failing.
                _error.value = "Error loading post: ${e.message}"
            } finally {
                println("DEBUG_WIDGET_PROMPT_VM: Setting loading state to false")
                // Being in finally, this runs after success, a handled error or an exception, so
                // the screen never stays stuck in loading after an attempt.
                _isLoading.value = false
                
                // Read back only to log the outcome; nothing here changes state.
                val currentPost = _randomPost.value
                val currentError = _error.value
                
                println("DEBUG_WIDGET_PROMPT_VM: Final state:")
                println("DEBUG_WIDGET_PROMPT_VM:   - Post loaded: ${currentPost != null}")
                println("DEBUG_WIDGET_PROMPT_VM:   - Post ID: ${currentPost?.id ?: "null"}")
                println("DEBUG_WIDGET_PROMPT_VM:   - Error: ${currentError ?: "none"}")
                println("DEBUG_WIDGET_PROMPT_VM: ========== Completed ==========")
            }
        }
    }
    
    fun checkWidgetStatus() {
        // The value is not updated on its own, so the caller must call this again to see a widget
        // added or removed later.
        _isWidgetAdded.value = WidgetUtil.isWidgetOnHomeScreen()
        println("DEBUG_WIDGET_PROMPT: Checked widget status: ${_isWidgetAdded.value}")
    }
    
    fun addWidget() {
        println("DEBUG_WIDGET_PROMPT: Navigating to add widget")
        // Does not touch isWidgetAdded; checkWidgetStatus has to be called afterwards to reflect
        // the result.
        WidgetUtil.navigateToAddWidget()
    }
    
    fun clearError() {
        println("DEBUG_WIDGET_PROMPT: Clearing error")
        // Only the message is cleared; the current post and the loading flag stay as they are.
        _error.value = null
    }
}
