/*
 * Declares a Koin module with two singletons, the messaging manager built by
 * FirebaseMessagingFactory and a NotificationService, each built on first request.
 */
package org.elleria.peers.di

import org.koin.dsl.module
import org.elleria.peers.firebase.messaging.FirebaseMessagingFactory
import org.elleria.peers.firebase.messaging.NotificationService

val firebaseModule = module {
    // Firebase Messaging
    single {
        FirebaseMessagingFactory.createFirebaseMessagingManager()
    }

    // Notification Service
    single {
        NotificationService()
    }
}
