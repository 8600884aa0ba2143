/*
 * Declares suspending push-token and topic-subscription operations, plus one shared scope for
 * launching them.
 */
package org.elleria.peers.messaging

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

interface FirebaseMessagingService {
    suspend fun registerForRemoteNotifications(onNewToken: (String?) -> Unit)
    suspend fun getToken(): String?
    suspend fun subscribeToTopic(topic: String)
    suspend fun unsubscribeFromTopic(topic: String)

    companion object {
        // SupervisorJob keeps a failing child from cancelling sibling coroutines in this scope.
        val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
        val scope = CoroutineScope(coroutineContext)
    }
}
