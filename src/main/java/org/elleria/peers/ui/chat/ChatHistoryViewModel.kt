/*
 * Holds the state of one chat screen. loadConnection starts two coroutines in viewModelScope: one
 * collects the connection and the other collects the conversation's post details from the
 * repository. Each writes into its own MutableStateFlow, and both share the loading and error
 * flows. posts and postsWithInteractions are derived from conversationDetails, and the
 * repository's refresh flags and refresh error are passed straight through. Both jobs are
 * cancelled when another connection is loaded and when the ViewModel is cleared.
 */
package org.elleria.peers.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.elleria.peers.data.repository.PeersRepository
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Post
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.ReactionType

class ChatHistoryViewModel(private val repository: PeersRepository) : ViewModel() {

    private val TAG = "DEBUG_ChatHistoryViewModel"
    private val currentUserId: String = Firebase.auth.currentUser?.uid ?: ""

    // Job references for cancellation
    private var conversationJob: Job? = null
    /**
     * Each job is cancelled before it is replaced, so a collector for an earlier connection id
     * stops updating the shared state flows.
     */
    private var connectionJob: Job? = null

    // Track refresh state from repository
    val isRefreshingConnections: Flow<Boolean> = repository.isRefreshingConnections
    val isRefreshingPosts: Flow<Boolean> = repository.isRefreshingPosts
    val refreshError: Flow<String?> = repository.refreshError

    // Use complete PostDetailData
    private val _conversationDetails = MutableStateFlow<List<PostDetailData>>(emptyList())
    /**
     * Holds the latest emission of getConversationDetails. loadConnection does not clear it, so
     * the previous conversation stays visible until the new one arrives.
     */
    val conversationDetails: StateFlow<List<PostDetailData>> = _conversationDetails.asStateFlow()

    // Keep these for UI state
    private val _connection = MutableStateFlow<Connection?>(null)
    /**
     * Set to null only when the repository emits null for the id; otherwise it keeps the last
     * connection until a new one is emitted.
     */
    val connection: StateFlow<Connection?> = _connection.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /**
     * Set to false by the first conversation emission, by a not-found connection, or by any error
     * from either collector.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /**
     * Both collectors write here, so the most recent writer decides the message shown.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    fun loadConnection(connectionId: String) {
        println("$TAG: Loading connection: $connectionId")

        // Validate connectionId
        if (connectionId.isBlank()) {
            _error.value = "Invalid connection ID"
            return
        }

        // Cancel any existing jobs
        conversationJob?.cancel()
        connectionJob?.cancel()

        // Only show the loading state when nothing is displayed yet
        if (_conversationDetails.value.isEmpty()) {
            _isLoading.value = true
        }
        _error.value = null

        // Load connection details
        connectionJob = viewModelScope.launch {
            try {
                // catch only handles exceptions thrown upstream of it and then ends the flow
                // quietly. Exceptions thrown inside collect reach the try/catch around it instead.
                repository.getConnectionById(connectionId)
                    .catch { throwable ->
                        if (throwable !is CancellationException) {
                            println("$TAG: Error loading connection: ${throwable.message}")
                            _error.value = "Error loading connection: ${throwable.message}"
                            _isLoading.value = false
                        }
                    }
                    .collect { connection ->
                        if (connection != null) {
                            println("$TAG: Connection loaded: ${connection.id}")
                            _connection.value = connection
                        } else {
                            // Collection continues after this branch. A later non-null emission
                            // restores the connection but does not clear this error; only a later
                            // conversation emission does.
                            _connection.value = null
                            _error.value = "Connection not found"
                            _isLoading.value = false
                        }
                    }
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this rethrow cancelling the
                // job from loadConnection or onCleared would be reported as an error.
                throw e
            } catch (e: Exception) {
                println("$TAG: Exception loading connection: ${e.message}")
                _error.value = "Error: ${e.message}"
                _isLoading.value = false
            }
        }

        // Load complete conversation details
        conversationJob = viewModelScope.launch {
            try {
                repository.getConversationDetails(connectionId)
                    .catch { throwable ->
                        if (throwable !is CancellationException) {
                            println("$TAG: Error loading conversation: ${throwable.message}")
                            _error.value = "Error loading conversation: ${throwable.message}"
                            _isLoading.value = false
                        }
                    }
                    .collect { conversationData ->
                        println("$TAG: Conversation details loaded: ${conversationData.size} posts")
                        _conversationDetails.value = conversationData
                        // The first conversation emission ends loading even if the connection has
                        // not arrived yet.
                        _isLoading.value = false
                        // A conversation emission clears an earlier error once the connection is
                        // known; a missing connection keeps its not-found error.
                        if (_connection.value != null) _error.value = null

                        // DEBUG: Log the data
                        conversationData.forEachIndexed { index, data ->
                            println("$TAG: Post ${index + 1}: ${data.post.id}")
                            println("  - Comments: ${data.comments.size}")
                            println("  - Reactions: ${data.reactions.size}")
                            println("  - Comment authors: ${data.commentUsernames.size}")
                        }
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("$TAG: Exception loading conversation: ${e.message}")
                _error.value = "Error: ${e.message}"
                _isLoading.value = false
            }
        }
    }

    /**
     * The when covers every ReactionType constant. Adding a constant makes this expression fail to
     * compile until it is mapped.
     */
    fun getReactionEmoji(reactionType: ReactionType): String {
        // Return ONLY the emoji, no text
        return when (reactionType) {
            ReactionType.LIKE -> "\uD83D\uDD25"      // FIRE
            ReactionType.LOVE -> "\u2764\uFE0F"      // HEART
            ReactionType.LAUGH -> "\uD83D\uDE02"     // LAUGHING TEARS
            ReactionType.WOW -> "\uD83D\uDE2E"       // SHOCKED FACE
            ReactionType.SAD -> "\uD83D\uDE22"       // SAD FACE
            ReactionType.ANGRY -> "\uD83D\uDE21"     // ANGRY FACE
        }
    }

    /**
     * WhileSubscribed(5000) keeps the upstream mapping alive for five seconds after the last
     * collector leaves, and starts from an empty list until the first collection.
     */
    open val posts: StateFlow<List<Post>> = conversationDetails
        .map { details -> details.map { it.post } }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /**
     * Each PostDetailData becomes one PostWithInteractions in the same order, so three details
     * give three items. commentUsernames is not carried over.
     */
    val postsWithInteractions: StateFlow<List<PostWithInteractions>> = conversationDetails
        .map { detailsList ->
            detailsList.map { detailData ->
                PostWithInteractions(
                    post = detailData.post,
                    comments = detailData.comments,
                    reactions = detailData.reactions
                )
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /**
     * viewModelScope is cancelled too when the ViewModel is cleared; the explicit cancels here
     * stop both collectors directly.
     */
    override fun onCleared() {
        super.onCleared()
        conversationJob?.cancel()
        connectionJob?.cancel()
        println("$TAG: ViewModel cleared")
    }
}
