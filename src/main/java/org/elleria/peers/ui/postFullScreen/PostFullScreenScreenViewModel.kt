package org.elleria.peers.ui.postFullScreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.firebase.messaging.NotificationService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.models.Post
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.ReactionType

class PostFullScreenScreenViewModel(
    private val repository: PeersRepository,
    private val notificationService: NotificationService,

) : ViewModel() {
    // Track active loading jobs to allow cancellation when needed
    private var loadPostJob: Job? = null

    private val currentUserId = Firebase.auth.currentUser?.uid ?: ""

    // Post + details model
    private val _postDetail = MutableStateFlow<PostDetailData?>(null)
    val postDetail: StateFlow<PostDetailData?> = _postDetail.asStateFlow()

    // Reactive read artifacts
    val post: StateFlow<Post?> = _postDetail.map { it?.post }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

    val combinedItems: StateFlow<List<CommentReactionItem>> = _postDetail.map { 
        it?.getCombinedItemsSorted() ?: emptyList()
    }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

    val comments: StateFlow<List<Comment>> = _postDetail.map { it?.comments ?: emptyList() }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

    val commentUsernames: StateFlow<Map<String, String>> = _postDetail.map { it?.commentUsernames ?: emptyMap() }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyMap())

    val reactions: StateFlow<Map<ReactionType, Int>> = _postDetail.map { it?.getReactionCounts() ?: emptyMap() }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyMap())

    val userReactions: StateFlow<Set<ReactionType>> = _postDetail.map { it?.getUserReactionTypes(currentUserId) ?: emptySet() }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptySet())

    // UI states
    private val _showReactionSelection = MutableStateFlow(false)
    val showReactionSelection: StateFlow<Boolean> = _showReactionSelection.asStateFlow()

    private val _isInputReactionMode = MutableStateFlow(false)
    val isInputReactionMode: StateFlow<Boolean> = _isInputReactionMode.asStateFlow()

    private val _commentText = MutableStateFlow("")
    val commentText: StateFlow<String> = _commentText.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val isRefreshingPosts: kotlinx.coroutines.flow.Flow<Boolean> = repository.isRefreshingPosts

    val refreshError: kotlinx.coroutines.flow.Flow<String?> = repository.refreshError

    // Loading states for loading indicators
    private val _isCommentLoading = MutableStateFlow(false)
    val isCommentLoading: StateFlow<Boolean> = _isCommentLoading.asStateFlow()

    private val _isReactionLoading = MutableStateFlow(false)
    val isReactionLoading: StateFlow<Boolean> = _isReactionLoading.asStateFlow()


    fun hideReactionSelection() {
        _showReactionSelection.value = false
    }

    fun toggleInputReactionMode() {
        _isInputReactionMode.value = !_isInputReactionMode.value
    }

    fun hideInputReactionMode() {
        _isInputReactionMode.value = false
    }

    fun updateCommentText(text: String) {
        _commentText.value = text
    }




    fun loadPost(postId: String) {
        println("PostFullScreenViewModel: Loading post with ID: $postId")

        // Validate input
        if (postId.isBlank()) {
            _error.value = "Invalid post ID: ID cannot be blank"
            return
        }

        // Cancel any existing load job
        loadPostJob?.cancel()

        // Launch new load job
        loadPostJob = viewModelScope.launch {
            var isFirstEmission = true
            try {
                _isLoading.value = true
                _error.value = null

                repository.getPostWithDetails(postId)
                    .catch { error ->
                        if (error !is kotlinx.coroutines.CancellationException) {
                            println("PostFullScreenViewModel: Error in post details flow: ${error.message}")
                            _error.value = "Error loading post details: ${error.message}"
                            _isLoading.value = false
                        }
                    }
                    .collect { postDetail ->
                        if (postDetail != null) {
                            println("PostFullScreenViewModel: Post details loaded")
                            println("  - Comments: ${postDetail.comments.size}")
                            println("  - Reactions: ${postDetail.reactions.size}")
                            println("  - Combined items: ${postDetail.getCombinedItemsSorted().size}")

                            // Update the post detail
                            _postDetail.value = postDetail
                            _isLoading.value = false
                            isFirstEmission = false
                        } else {
                            // Only show "Post not found" error if this is not the first emission
                            if (!isFirstEmission) {
                                _error.value = "Post not found"
                                _isLoading.value = false
                            }
                            isFirstEmission = false
                        }
                    }
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("PostFullScreenViewModel: Load post cancelled")
                throw e // Re-throw to allow proper cancellation
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
                _isLoading.value = false
                println("PostFullScreenViewModel: Exception loading post: ${e.message}")
            }
        }
    }

    fun addComment() {
        val postId = post.value?.id
        if (postId.isNullOrBlank()) {
            _error.value = "Cannot add comment: Invalid post ID"
            return
        }

        if (_commentText.value.isBlank()) {
            _error.value = "Comment cannot be empty"
            return
        }

        println("PostFullScreenViewModel: Adding comment to post $postId: '${_commentText.value}'")

        _isCommentLoading.value = true

        viewModelScope.launch {
            try {
                val currentUser = Firebase.auth.currentUser
                if (currentUser == null) {
                    _error.value = "You must be logged in to add a comment"
                    return@launch
                }

                // Get username efficiently using cache
                val username = currentUser.uid.let { uid ->
                    val cachedUser = repository.getCachedUser(uid)
                    cachedUser?.userName?.takeIf { it.isNotEmpty() } ?: "User"
                }
                println("PostFullScreenViewModel: Creating comment with username: $username")

                val comment = Comment(
                    id = "",
                    postId = postId,
                    authorId = currentUser.uid,
                    authorUsername = username,
                    text = _commentText.value,
                    createdAt = Clock.System.now().toEpochMilliseconds()
                )

                // Use the cache-aware comment function
                val result = repository.addCommentToPostWithCache(postId, comment)
                if (result.isSuccess) {
                    val addedComment = result.getOrThrow()
                    println("PostFullScreenViewModel: Comment added successfully with ID: ${addedComment.id} and username: ${addedComment.authorUsername}")
                    _commentText.value = ""
                    _isInputReactionMode.value = false

                    val notificationTitle = "$username commented on your post!"

                    if (post.value != null) {
                        notificationService.sendCommentedNotification(post.value!!, notificationTitle)
                    }
                } else {
                    val errorMessage = result.exceptionOrNull()?.message ?: "Unknown error"
                    _error.value = errorMessage
                    println("PostFullScreenViewModel: Error adding comment: $errorMessage")
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
                println("PostFullScreenViewModel: Exception adding comment: ${e.message}")
            } finally {
                _isCommentLoading.value = false
            }
        }
    }

    fun toggleReactionSelection() {
        _showReactionSelection.value = !_showReactionSelection.value
    }

    fun addReactionFromInputMode(reactionType: ReactionType) {
        // Add the reaction
        addReaction(reactionType)

        // Hide the input reaction mode
        _isInputReactionMode.value = false
    }

    private fun addReaction(reactionType: ReactionType) {
        val postId = post.value?.id
        if (postId.isNullOrBlank()) {
            _error.value = "Cannot add reaction: Invalid post ID"
            return
        }

        println("PostFullScreenViewModel: Processing reaction for post $postId: ${reactionType.name}")

        _showReactionSelection.value = false

        // Start loading indicator for reaction
        _isReactionLoading.value = true

        viewModelScope.launch {
            try {
                val currentUser = Firebase.auth.currentUser
                if (currentUser == null) {
                    _error.value = "You must be logged in to add a reaction"
                    return@launch
                }

                val userId = currentUser.uid

                // Check if user already has a reaction of this type
                if (userReactions.value.contains(reactionType)) {
                    println("PostFullScreenViewModel: Removing existing reaction type: ${reactionType.name}")
                    val result = repository.removeReactionFromPost(postId, userId, reactionType.value)
                    if (result.isSuccess) {
                        println("PostFullScreenViewModel: Reaction type ${reactionType.name} removed successfully")
                    } else {
                        val errorMessage = result.exceptionOrNull()?.message ?: "Unknown error"
                        _error.value = errorMessage
                        println("PostFullScreenViewModel: Error removing reaction: $errorMessage")
                    }
                } else {
                    println("PostFullScreenViewModel: Adding new reaction type: ${reactionType.name}")
                    val reactionId = repository.addOrUpdateReactionToPost(postId, userId, reactionType.value)
                    if (reactionId != null) {
                        println("PostFullScreenViewModel: Reaction type ${reactionType.name} added successfully with ID: $reactionId")
                    } else {
                        println("PostFullScreenViewModel: Reaction was toggled off (reactionId is null)")
                    }

                    if (post.value == null || reactionId == null) return@launch

                    val username = currentUser.uid.let { uid ->
                        val cachedUser = repository.getCachedUser(uid)
                        cachedUser?.userName?.takeIf { it.isNotEmpty() } ?: "User"
                    }

                    val notificationTitle = "$username sent you a reaction ${getReactionEmoji(reactionType)}"

                    notificationService.sendReactedNotification(post.value!!, notificationTitle)
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
                println("PostFullScreenViewModel: Exception processing reaction: ${e.message}")
            } finally {
                _isReactionLoading.value = false
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancel any running jobs when ViewModel is cleared
        loadPostJob?.cancel()
        println("PostFullScreenViewModel: ViewModel cleared")
    }

    private fun getReactionEmoji(reaction: ReactionType): String {
        return when (reaction) {
            ReactionType.LIKE -> "\ud83d\udd25"   // Fire
            ReactionType.LOVE -> "\u2764\ufe0f"    // Heart
            ReactionType.LAUGH -> "\ud83d\ude02" // Laugh
            ReactionType.WOW -> "\ud83d\ude2e"    // Wow
            ReactionType.SAD -> "\ud83d\ude22"    // Sad
            ReactionType.ANGRY -> "\ud83d\ude21" // Angry
        }
    }
}
