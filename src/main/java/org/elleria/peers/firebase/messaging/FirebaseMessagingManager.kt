package org.elleria.peers.firebase.messaging

/**
 * The topic calls report their outcome as a Boolean, and getToken may return null.
 */
interface FirebaseMessagingManager {

    // Subscribe to a topic for push notifications
    suspend fun subscribeToTopic(topic: String): Boolean

    // Unsubscribe from a topic
    suspend fun unsubscribeFromTopic(topic: String): Boolean

    // Register device for push notifications
    fun registerForPushNotifications()

    // Get the current FCM token
    suspend fun getToken(): String?
}
