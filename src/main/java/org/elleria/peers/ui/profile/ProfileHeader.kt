/*
 * Draws the profile screen's full-width header row on a primaryBlack background: a back button on
 * the left, a title in the middle, and a disabled copy of the back button on the right. The left
 * button logs an analytics event and then pops the navigation back stack. Arrangement.SpaceBetween
 * pushes the two buttons to the edges. Because both buttons are the same icon35 size, the title
 * sits centred between them. All sizes come from LocalAppDimens.current.
 */
package org.elleria.peers.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back

/**
 * Top header with back button
 *
 * @param navController Navigation controller
 * @param analyticsViewModel Analytics view model for tracking interactions
 * @param screenName Screen identifier for analytics tracking
 */
@Composable
internal fun ProfileTopBar(
    navController: NavController,
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
) {
    // The two padding calls stack: pad16 on every side, then small1 more on the bottom only.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(primaryBlack)
                .padding(LocalAppDimens.current.pad16)
                .padding(bottom = LocalAppDimens.current.small1),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The event is logged before popping the stack, and its name embeds screenName; for
        // example, screenName "Profile" logs "Profile back clicked".
        IconButton(
            onClick = {
                analyticsViewModel.logEvent("$screenName back clicked")
                navController.popBackStack()
            },
            modifier = Modifier.size(LocalAppDimens.current.icon35),
        ) {
            // The icon24 glyph sits inside the icon35 touch target.
            Icon(
                painter = painterResource(Res.drawable.back),
                contentDescription = "Go back",
                modifier = Modifier.size(LocalAppDimens.current.icon24),
            )
        }

        // The font size is taken from the theme's displaySmall style, and the family is built from
        // the bundled Nunito_Medium font resource.
        Text(
            text = "Your Profile",
            color = Color.White,
            fontSize = MaterialTheme.typography.displaySmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
        )

        // disabled button on the right side
        IconButton(
            onClick = {
                analyticsViewModel.logEvent("$screenName back clicked")
                navController.popBackStack()
            },
            modifier = Modifier.size(LocalAppDimens.current.icon35),
            enabled = false,
        ) {
            // At size 0.dp the icon draws nothing, but the disabled IconButton still takes icon35
            // of space, which keeps the title centred.
            Icon(
                painter = painterResource(Res.drawable.back),
                contentDescription = "go back",
                modifier =
                    Modifier
                        .size(0.dp)
                        .padding(LocalAppDimens.current.icon12),
            )
        }
    }
}
