/*
 * Sends app notifications by calling Firebase callable Cloud Functions by name. Each public method
 * hands off to a private one, which builds a parameter map from a Post or IDs, switches to
 * Dispatchers.IO and invokes the function. The outcome comes back as a Result rather than a thrown
 * exception. The function's return value is only printed, so success means just that the call did
 * not throw. The injected AuthService is read only for a log line before each call.
 */
package org.elleria.peers.firebase.messaging

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.functions.functions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.models.Post

/**
 * Service for sending notifications via Firebase Functions
 * Provides a simple interface for sending different types of notifications
 */
class NotificationService : KoinComponent {
    /**
     * Resolved lazily through Koin on first access, so a missing AuthService binding fails only
     * when a send first logs the current user.
     */
    private val authService: AuthService by inject()
    /**
     * One Functions handle shared by all four send paths.
     */
    private val functions = Firebase.functions


    @Serializable
    data class NotificationResponse(
        val success: Boolean,
        val message: String,
        val successCount: Int,
        val failureCount: Int
    )

    /**
     * Sends a notification directly using Cloud Function
     */
    private suspend fun sendPostSharedNotificationCf(post: Post, userIds: List<String>): Result<String> {
        /**
         * Runs the network call on the IO dispatcher and catches any Exception, so callers always
         * receive a Result and never need their own try/catch.
         */
        return withContext(Dispatchers.IO) {
            try {
                println("Notification currentUser : ${authService.currentUser()}. ")
                // Typed Any because userIds is a List; for id "p1" and users ["a","b"] the map
                // becomes postId=p1, userIds=[a,b], ownerName, imageUrl.
                val params = mutableMapOf<String, Any>(
                    "postId" to post.id,
                    "userIds" to userIds
                ).apply {
                    this["ownerName"] = post.ownerUsername
                    this["imageUrl"] = post.storageUrl
                }
                // The function name string must match the deployed callable exactly, or invoke
                // throws and the catch returns a failure.
                val rawResult = functions.httpsCallable("notifyPostShared").invoke(params)
                println("Notification CF rawResult : $rawResult")
                // The message is fixed and does not reflect what the function returned.
                Result.success("Notification Sent")
            } catch (e: Exception) {
                println("Notification CF error : $e")
                Result.failure(e)
            }
        }
    }
    /**
     * Sends a notification directly using Cloud Function
     */
    private suspend fun sendInviteAcceptedNotificationCf(userId: String, postTitle:String, message: String? = null): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                println("Notification currentUser : ${authService.currentUser()}. ")
                // Every value here is a String, so the map can be String-typed, unlike the
                // Post-based senders.
                val params = mutableMapOf<String, String>(
                    "userId" to userId
                ).apply {
                    this["postTitle"] = postTitle
                    // A null message leaves the key out entirely rather than sending a null value.
                    if(message !=null)this["message"] = message
                }
                val rawResult = functions.httpsCallable("sendInviteAcceptedNotification").invoke(params)
                println("Notification CF rawResult : $rawResult")
                Result.success("Notification Sent")
            } catch (e: Exception) {
                println("Notification CF error : $e")
                Result.failure(e)
            }
        }
    }

    /**
     * Sends a notification directly using Cloud Function
     */
    private suspend fun sendReactedNotificationCf(post: Post, message:String): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                println("Notification currentUser : ${authService.currentUser()}. ")
                // The only recipient is the post owner, wrapped as a one-element list so the
                // payload shape matches notifyPostShared; the caller's text travels under the
                // postTitle key.
                val params = mutableMapOf<String, Any>(
                    "postId" to post.id,
                    "userIds" to listOf(post.ownerId),
                    "postTitle" to message
                ).apply {
                    this["ownerName"] = post.ownerUsername
                    this["imageUrl"] = post.storageUrl
                }
                val rawResult = functions.httpsCallable("notifyReaction").invoke(params)
                println("Notification CF rawResult : $rawResult")
                Result.success("Notification Sent")
            } catch (e: Exception) {
                println("Notification CF error : $e")
                Result.failure(e)
            }
        }
    }

    /**
     * Sends a notification directly using Cloud Function
     */
    private suspend fun sendCommentedNotificationCf(post: Post, message:String): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                println("Notification currentUser : ${authService.currentUser()}. ")
                // Builds the same payload as the reaction path; only the function name called
                // differs.
                val params = mutableMapOf<String, Any>(
                    "postId" to post.id,
                    "userIds" to listOf(post.ownerId),
                    "postTitle" to message
                ).apply {
                    this["ownerName"] = post.ownerUsername
                    this["imageUrl"] = post.storageUrl
                }
                val rawResult = functions.httpsCallable("notifyComment").invoke(params)
                println("Notification CF rawResult : $rawResult")
                Result.success("Notification Sent")
            } catch (e: Exception) {
                println("Notification CF error : $e")
                Result.failure(e)
            }
        }
    }

    /**
     * Unlike the private helper, message has no default here, so callers must pass it explicitly,
     * even as null.
     */
    suspend fun sendInviteAcceptedNotification(userId: String, postTitle: String, message: String?): Result<String> {
        return sendInviteAcceptedNotificationCf(userId, postTitle, message)
    }
    /**
     * Sends a notification to peers when a post is shared
     */
    suspend fun sendPostSharedNotification(post: Post, userIds: List<String>): Result<String> {
        // Thin public entry point; the whole list of userIds goes to the function in one call.
        return sendPostSharedNotificationCf(post, userIds)
    }

    suspend fun sendReactedNotification(post: Post, message: String): Result<String> {
        return sendReactedNotificationCf(post, message)
    }

    /**
     * The comment text, or any caller text, reaches the function as postTitle, with the post owner
     * as sole recipient.
     */
    suspend fun sendCommentedNotification(post: Post, message: String): Result<String> {
        return sendCommentedNotificationCf(post, message)
    }
}
