/*
 * Builds the Android FirebaseMessagingManager, giving it a Context that Koin supplies.
 */
package org.elleria.peers.firebase.messaging

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object FirebaseMessagingFactory: KoinComponent {

    /**
     * Resolved lazily on first use, so Koin must have a Context registered before a manager is
     * created.
     */
    private val context: Context by inject()

    fun createFirebaseMessagingManager(): FirebaseMessagingManager {
        // Each call builds a new manager; none is cached.
        return AndroidFirebaseMessagingManager(context)
    }
}
