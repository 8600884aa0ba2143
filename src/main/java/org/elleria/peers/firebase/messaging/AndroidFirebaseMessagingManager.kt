/*
 * Wraps topic subscription and token retrieval from Firebase Cloud Messaging in suspend functions.
 * Each one waits on its Task with await and, on failure, prints the error and returns false or
 * null instead of throwing.
 */
package org.elleria.peers.firebase.messaging

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * FirebaseMessagingManager over the served FirebaseMessaging of the default FirebaseApp.
 */
class AndroidFirebaseMessagingManager(context: Context) : FirebaseMessagingManager {

    /**
     * Fetched from FirebaseMessaging.getInstance() on every access, so Firebase must be
     * initialised before any call.
     */
    private val messaging: FirebaseMessaging
        get() = FirebaseMessaging.getInstance()

    /**
     * Returns true only after the subscription task completes; any exception gives false.
     */
    override suspend fun subscribeToTopic(topic: String): Boolean = try {
        messaging.subscribeToTopic(topic).await()
        true
    } catch (e: Exception) {
        println("FCM subscribeToTopic($topic) failed: ${e.message}")
        false
    }

    override suspend fun unsubscribeFromTopic(topic: String): Boolean = try {
        messaging.unsubscribeFromTopic(topic).await()
        true
    } catch (e: Exception) {
        println("FCM unsubscribeFromTopic($topic) failed: ${e.message}")
        false
    }

    override fun registerForPushNotifications() {
        // Turns on FCM auto-initialisation, so a registration token is generated automatically.
        messaging.isAutoInitEnabled = true
    }

    override suspend fun getToken(): String? = try {
        messaging.token.await()
    } catch (e: Exception) {
        println("FCM getToken failed: ${e.message}")
        null
    }
}
