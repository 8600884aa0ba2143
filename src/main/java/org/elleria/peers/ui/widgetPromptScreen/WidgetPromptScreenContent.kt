/*
 * Renders a screen body with a square preview area and, under it, an add button and a skip button.
 * The preview shows a spinner while loading, the image at imageUrl once one is known, and
 * otherwise the app logo. The caller owns both popup flags, and this code only asks for changes
 * through the two callbacks. The add button logs an event and opens the instructions popup;
 * confirming in that popup closes it and calls viewModel.addWidget(). Skip logs an event and
 * replaces this screen with the camera.
 */
package org.elleria.peers.ui.widgetPromptScreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.Connection
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.common.FriendCodePopup
import org.elleria.peers.ui.common.WidgetInstructionsPopup
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.peerLogo

/**
 * Body of the widget prompt: a preview of a post as the widget would show it, "Add Peers Widget"
 * (instructions, then the pin request) and "SKIP" to the camera. The two popups are drawn on top
 * while their flags are set.
 */
@Composable
internal fun WidgetPromptScreenContent(
    analyticsViewModel: AnalyticsViewModel,
    viewModel: WidgetPromptViewModel,
    userConnections: List<Connection>,
    navController: NavController,
    isLoading: Boolean,
    imageUrl: String?,
    screenName: String,
    showPopup: Boolean,
    onShowPopupChange: (Boolean) -> Unit,
    showFriendCodePopup: Boolean,
    onShowFriendCodePopupChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer Box stacks its children, so the popups, drawn after the Column, are laid over the
    // preview and buttons rather than placed below them.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(localAppDimens.current.pad16),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // As large as post350 allows, smaller where the buttons need the height
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = localAppDimens.current.post350)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(25.dp))
                    .background(Color(0xFF2A2A2A)),
                contentAlignment = Alignment.Center
            ) {
                // The branch order matters: isLoading wins even when imageUrl is already set, and
                // the logo appears only when loading is done and imageUrl is null.
                when {
                    isLoading -> CircularProgressIndicator(color = primaryGreen)
                    imageUrl != null -> AsyncImage(
                        model = imageUrl,
                        contentDescription = "Widget preview",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                    else -> Image(
                        painter = painterResource(Res.drawable.peerLogo),
                        contentDescription = "Peer Logo",
                        modifier = Modifier.size(localAppDimens.current.logo50)
                    )
                }
            }

            Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))

            // The click only logs and raises the flag through onShowPopupChange; the popup appears
            // once the caller recomposes this function with showPopup set to true.
            Button(
                onClick = {
                    analyticsViewModel.logEvent("$screenName Add widget clicked")
                    onShowPopupChange(true)
                },
                shape = RoundedCornerShape(topStart = 10.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryGreen)
            ) {
                WidgetPromptTitle()
            }

            TextButton(
                onClick = {
                    analyticsViewModel.logEvent("$screenName Skip clicked")
                    navController.navigate(NavRoutes.CameraScreen.route) {
                        // Removing the prompt route, inclusive, means Back from the camera does
                        // not return to the prompt.
                        popUpTo(NavRoutes.WidgetPromptScreen.route) { inclusive = true }
                    }
                }
            ) {
                WidgetPromptSkipLabel()
            }
        }

        // Both exits lower the flag. The confirm path lowers it before calling addWidget(), so the
        // popup is already closing when the widget request starts.
        if (showPopup) {
            WidgetInstructionsPopup(
                onDismiss = { onShowPopupChange(false) },
                analyticsViewModel = analyticsViewModel,
                onNavigateToHomeScreen = {
                    onShowPopupChange(false)
                    viewModel.addWidget()
                }
            )
        }

        // This function only ever passes false to onShowFriendCodePopupChange, so the flag can be
        // raised only by the caller; here it can only be dismissed.
        if (showFriendCodePopup) {
            FriendCodePopup(onDismiss = { onShowFriendCodePopupChange(false) })
        }
    }
}
