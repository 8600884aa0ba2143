/*
 * Sends a chat history UI error to analytics under a fixed event name. It wraps the message string
 * in an Exception and tags it with the screen name and connection id.
 */
package org.elleria.peers.ui.chat

import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError

fun chatHistoryErrorEffect(
    analyticsViewModel: AnalyticsViewModel,
    error: String,
    screenName: String,
    connectionId: String,
) {
    logError(
        analyticsViewModel = analyticsViewModel,
        eventName = "chat_history_ui_error",
        error = Exception(error),
        additionalParams =
            mapOf(
                "screen" to screenName,
                "connection_id" to connectionId,
            ),
    )
}
