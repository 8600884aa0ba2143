/*
 * Fills the history list with an empty-state placeholder whose button opens the camera screen. As
 * a LazyItemScope extension, it can size itself to the list's full height.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.ui.common.EmptyScreen

@Composable
internal fun LazyItemScope.HistoryEmptyItem(
    navController: NavController,
) {
    run {
        // Keyed on navController, so the handler is rebuilt only when the controller changes.
        val onClick = remember(navController) {
            {
                navController.navigate(NavRoutes.CameraScreen.route) {
                    // Pops up to and including the history screen before opening the camera, so
                    // Back skips this empty list.
                    popUpTo(NavRoutes.HistoryScreen.route) { inclusive = true }
                }
            }
        }
        // fillParentMaxHeight matches the list viewport height, and the bottom padding shifts the
        // centered content upward.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillParentMaxHeight()
                .padding(bottom = LocalAppDimens.current.height80),
            contentAlignment = Alignment.Center,
        ) {
            EmptyScreen(
                message = "Your friends don't have activities yet!",
                buttonName = "Invite friends",
                onClick = onClick,
            )
        }
    }
}
