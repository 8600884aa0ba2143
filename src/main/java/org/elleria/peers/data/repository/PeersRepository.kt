/*
 * Defines the data-access contract for users, usernames, connections, posts, comments and
 * reactions. Most reads return Flows that callers collect, while writes are suspend calls that
 * report the outcome as a Boolean, a nullable id or a Result. Refresh calls return at most a
 * Boolean, and three isRefreshing flows plus refreshError expose their progress and the last error
 * message. Cached variants sit beside the plain calls; for example, getCachedUser returns a single
 * snapshot instead of a stream.
 */
package org.elleria.peers.data.repository

import kotlinx.coroutines.flow.Flow
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Post
import org.elleria.peers.models.PostDetailData
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.UsernameDocument

interface PeersRepository {
    // User Operations
    suspend fun getUserById(userId: String): Flow<FirestoreUser?>
    suspend fun getUserFriends(userId: String): Flow<List<FirestoreUser>>
    suspend fun createOrUpdateUser(user: FirestoreUser): Boolean
    suspend fun updateUserDeviceTokens(userId: String, deviceTokens: List<String>): Boolean
    /**
     * The map is keyed by user id and its values are non-null, so an id with no user can only be
     * missing from the map, and duplicate input ids collapse to one entry.
     */
    suspend fun getUsersByIds(userIds: List<String>): Flow<Map<String, FirestoreUser>>
    
    // Cached User Operations
    suspend fun getCachedUser(userId: String): FirestoreUser?
    suspend fun ensureUsersAreCached(userIds: List<String>): Result<Unit>

    // Username Operations
    suspend fun createUsername(username: String, userId: String): Boolean
    suspend fun isUsernameTaken(username: String): Boolean
    /**
     * Returns the document inside a Result, so a failure arrives as a failed Result rather than
     * the false that createUsername reports.
     */
    suspend fun createUsernameDocument(document: UsernameDocument): Result<UsernameDocument>

    // Connection Operations
    fun getUserConnections(userId: String): Flow<List<Connection>>
    suspend fun getConnectionById(connectionId: String): Flow<Connection?>
    /**
     * Takes both users' ids and usernames, so the caller supplies each display name.
     */
    suspend fun createConnection(userId1: String, username1: String, userId2: String, username2: String): Boolean
    suspend fun getConnectionLastActivity(connectionId: String): Flow<Long>
    suspend fun getConnectionLastPostTime(connectionId: String): Flow<Long>

    // Post Operations
    suspend fun getPostById(postId: String): Flow<Post?>
    suspend fun getPostWithDetails(postId: String): Flow<PostDetailData?>
    suspend fun getConversationDetails(connectionId: String): Flow<List<PostDetailData>>
    suspend fun createPost(ownerId: String, ownerUsername: String, storageUrl: String): String?
    suspend fun updatePostSharedWith(postId: String, sharedWith: List<String>): Boolean

    // Comment Operations
    suspend fun addCommentToPost(comment: Comment): String?
    fun getCommentsForPost(postId: String): Flow<List<Comment>>

    // Reaction Operations
    fun getReactionsForPost(postId: String): Flow<List<Reaction>>
    /**
     * The reaction is an Int code here. removeReactionFromPost is overloaded: by reaction id it
     * returns a Boolean, and by post, user and type it returns a Result.
     */
    suspend fun addOrUpdateReactionToPost(postId: String, userId: String, reaction: Int): String?
    suspend fun removeReactionFromPost(reactionId: String): Boolean

    // Refresh state
    val isRefreshingUser: Flow<Boolean>
    val isRefreshingConnections: Flow<Boolean>
    val isRefreshingPosts: Flow<Boolean>

    // User's posts
    fun getUserPosts(userId: String): Flow<List<Post>>
    suspend fun refreshUserPosts(userId: String)

    // Get posts shared with user
    fun getPostsSharedWithUser(userId: String): Flow<List<Post>>
    fun getPostsSharedWithUserFromConnections(userId: String): Flow<List<Post>>
    /**
     * Unlike refreshUserById, it returns no success flag, so refreshError is the only failure
     * signal declared for it.
     */
    suspend fun refreshPostsSharedWithUser(userId: String)

    // Refresh operations
    suspend fun refreshUserById(userId: String): Boolean
    suspend fun refreshUserConnections(userId: String)
    suspend fun refreshConnectionById(connectionId: String): Boolean
    suspend fun refreshPostById(postId: String): Boolean
    val refreshError: Flow<String?>
    suspend fun clearAllUserData()

    // Reaction caching operations
    suspend fun addReactionToPostWithCache(postId: String, reaction: Reaction): Result<Reaction>
    suspend fun removeReactionFromPost(postId: String, userId: String, reactionType: Int): Result<Boolean>
    suspend fun getUserReactionsForPost(postId: String, userId: String): List<Reaction>
    fun observePostReactions(postId: String): Flow<List<Reaction>>
    /**
     * Must be called from a coroutine, unlike getUserConnections, whose Flow can be obtained
     * without suspending.
     */
    suspend fun getUserConnectionsWithCaching(userId: String): Flow<List<Connection>>
    
    // Comment caching operations
    suspend fun addCommentToPostWithCache(postId: String, comment: Comment): Result<Comment>
    fun observePostComments(postId: String): Flow<List<Comment>>

    // Add post to connection
    suspend fun addPostToConnection(connectionId: String, postId: String, ownerId: String): Boolean
    /**
     * Result<Boolean> separates a failed call from a returned false flag.
     */
    suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Result<Boolean>
}
