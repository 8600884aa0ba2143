/*
 * Declares the suspend-based contract for reading and writing users, usernames, posts,
 * connections, comments, reactions, invites, device tokens and widget status in Firestore. Almost
 * every one-shot call wraps its outcome in a Kotlin Result, so a failure comes back as a value
 * instead of being thrown. The two exceptions are getUsernameDocument and processInvite, which
 * return plain values. The observe methods are not suspend functions; they return Flows that can
 * keep emitting updated lists after the first one.
 */
package org.elleria.peers.firebase

import kotlinx.coroutines.flow.Flow
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.FirestoreUser
import org.elleria.peers.models.Invite
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import org.elleria.peers.models.UsernameDocument

/**
 * Service for interacting with Firebase Firestore
 */
interface FirebaseFirestoreService {
    // User operations
    suspend fun createUser(user: FirestoreUser): Result<FirestoreUser>
    /**
     * The nullable payload separates a failed lookup, which is a Result failure, from a missing
     * user, which is a success holding null, so callers must handle both.
     */
    suspend fun getUserById(userId: String): Result<FirestoreUser?>
    suspend fun updateUser(user: FirestoreUser): Result<FirestoreUser>

    // Username document operations
    suspend fun getUsernameDocument(username: String): UsernameDocument?
    suspend fun createUsernameDocument(usernameDocument: UsernameDocument): Result<UsernameDocument>
    /**
     * Success carries a Boolean of its own, so callers need to check both the Result and the flag
     * inside it.
     */
    suspend fun deleteUsernameDocument(username: String): Result<Boolean>

    // Post operations
    suspend fun createPost(post: Post): Result<Post>
    suspend fun getPostById(postId: String): Result<Post?>
    suspend fun updatePost(post: Post): Result<Post>
    suspend fun deletePost(postId: String): Result<Boolean>
    /**
     * An empty list inside a success is a different outcome from a failure, and callers should not
     * treat the two the same way.
     */
    suspend fun getUserPosts(userId: String): Result<List<Post>>

    // Connection operations
    suspend fun createConnection(connection: Connection): Result<Connection>
    suspend fun getConnectionById(connectionId: String): Result<Connection?>
    suspend fun updateConnection(connection: Connection): Result<Connection>
    suspend fun getUserConnections(userId: String): Result<List<Connection>>
    suspend fun getConnectionByUsers(user1Id: String, user2Id: String): Result<Connection?>
    /**
     * The caller passes which side of the connection it is on as a flag, because the method is not
     * given a user ID to work that out from.
     */
    suspend fun addPostToConnection(connectionId: String, postId: String, isUser1: Boolean): Result<Boolean>

    // Comment operations
    suspend fun addComment(postId: String, comment: Comment): Result<Comment>
    suspend fun getPostComments(postId: String): Result<List<Comment>>
    suspend fun deleteComment(postId: String, commentId: String): Result<Boolean>

    // Reaction operations
    suspend fun addReaction(postId: String, reaction: Reaction): Result<Reaction>
    suspend fun getPostReactions(postId: String): Result<List<Reaction>>
    suspend fun updateReaction(postId: String, reaction: Reaction): Result<Reaction>
    suspend fun deleteReaction(postId: String, reactionId: String): Result<Boolean>

    // Realtime subscriptions
    fun observeUserConnections(userId: String): Flow<List<Connection>>
    /**
     * Each emission is a whole list, not a single change, so a collector can replace its state on
     * every update.
     */
    fun observePostComments(postId: String): Flow<List<Comment>>
    fun observePostReactions(postId: String): Flow<List<Reaction>>

    // Core sharing function
    suspend fun sharePostWithConnections(post: Post, connectionIds: List<String>): Result<List<String>>

    // Feed operations - posts shared with the user
    suspend fun getPostsSharedWithUser(userId: String): Result<List<Post>>
    // Feed operations - posts shared with the user from their connections
    suspend fun getPostsSharedWithUserFromConnections(userId: String): Result<List<Post>>
    // Feed operations - posts shared with the user from the given connections
    suspend fun getPostsSharedWithUserFromSpecificConnections(userId: String, connectionUserIds: List<String>): Result<List<Post>>
    suspend fun getUserFriends(userId: String): Result<List<FirestoreUser>>
    // Get friends for the widget
    suspend fun getUserFriendsForWidget(userId: String): Result<List<FirestoreUser>>

    // Realtime observation
    fun observePostsSharedWithUser(userId: String): Flow<List<Post>>

    // Invite code operations
    suspend fun generateAndStoreInviteCode(userId: String, postId: String?): Result<String>
    suspend fun deleteInviteCode(inviteCode: String): Result<Boolean>
    suspend fun getInviteCodeDetails(inviteCode: String): Result<Invite>
    /**
     * Unlike getInviteCodeDetails, this returns a bare Boolean, so any error that is not thrown
     * only shows up as false.
     */
    suspend fun processInvite(invite: Invite): Boolean

    // Device token operations
    suspend fun updateUserDeviceToken(userId: String, token: String): Result<Boolean>
    
    // Widget status management
    suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Result<Boolean>
}
