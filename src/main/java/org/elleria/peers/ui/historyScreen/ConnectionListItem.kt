/*
 * Shows one connection in the history list. It passes ConnectionItem the connection's last post
 * time from the shared map and a click handler that navigates to the clicked connection's chat
 * history route.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import org.elleria.peers.models.Connection
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.historyScreen.components.ConnectionItem

@Composable
internal fun HistoryConnectionItem(
    connection: Connection,
    currentUserId: String,
    navController: NavController,
    connectionLastPostTimes: Map<String, Long>,
) {
    run {
        // A connection missing from the map gets 0L, so ConnectionItem always receives a number,
        // never null.
        val lastPostTime = connectionLastPostTimes[connection.id] ?: 0L
        // Keyed on navController, so recompositions reuse the same lambda until the controller
        // changes.
        val onConnectionClick = remember(navController) {
            { clickedConnection: Connection ->
                navController.navigate(NavRoutes.ChatHistoryScreen.createRoute(clickedConnection.id))
            }
        }
        ConnectionItem(
            connection = connection,
            currentUserId = currentUserId,
            timestamp = lastPostTime,
            onConnectionClick = onConnectionClick,
        )
    }
}
