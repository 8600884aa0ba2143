/*
 * Lays out the image picker's top bar with the app logo on the left, an optional typed-out
 * progress message, and an add-friend button on the right, spaced with SpaceBetween. The progress
 * text shows only while progressMessage holds a non-null string, and because the state is read
 * inside the composable, the row recomposes when the message changes. Tapping the add-friend icon
 * logs an analytics event tagged with screenName and asks the view model to generate a friend
 * invite.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.add_friend
import peers.composeapp.generated.resources.peerLogo
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontFamily

@Composable
fun ImagePickerHeaderRow(
    analyticsViewModel: AnalyticsViewModel,
    viewModel: ImagePickerViewModel,
    progressMessage: State<String?>,
    screenName: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(LocalAppDimens.current.pad16)
            .padding(bottom = LocalAppDimens.current.small1),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(Res.drawable.peerLogo),
            contentDescription = "peer logo",
            modifier = Modifier.size(LocalAppDimens.current.logo50)
        )
        // When the message is null nothing is composed here, and SpaceBetween pushes the logo and
        // the add-friend icon to opposite edges.
        progressMessage.value?.let {
            TypingText(
                text = it,
                color = primaryGreen,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(
                    org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)
                ),
                typingSpeed = 80
            )
        }
        // The event name is screenName followed by " add frnd clicked", so a screenName of
        // "Camera" logs "Camera add frnd clicked".
        val onAddFrndClick: () -> Unit = {
            println("DEBUG_UI: Add friend icon clicked")
            analyticsViewModel.logEvent(screenName + " add frnd clicked")
            viewModel.generateFriendInvite()
        }
        Image(
            painter = painterResource(Res.drawable.add_friend),
            contentDescription = "Add Friend",
            modifier = Modifier
                .size(LocalAppDimens.current.logo50)
                .clickable(onClick = onAddFrndClick)
        )
    }
}
