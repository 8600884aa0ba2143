/*
 * Draws the profile screen body: a header row with a round avatar showing the user's initial next
 * to either the name or a loading indicator, a divider, then four menu rows. The composable keeps
 * no state of its own. Every value it shows and every service it calls arrives as a parameter, so
 * the caller decides when the name is refreshed. Each menu click first logs an analytics event
 * whose name starts with screenName, then runs its action. Sign-out runs inside the coroutine
 * scope the caller passes in.
 */
package org.elleria.peers.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.add_friends
import peers.composeapp.generated.resources.add_widget
import peers.composeapp.generated.resources.delete_account
import peers.composeapp.generated.resources.sign_out

/**
 * Screen body inside the Scaffold's padding. `currentUserName` is the name shown, `username` the
 * loaded one (blank until it arrives).
 */
@Composable
internal fun ProfileContent(
    analyticsViewModel: AnalyticsViewModel,
    imagePickerViewModel: ImagePickerViewModel,
    coroutineScope: CoroutineScope,
    signOutService: SignOutService,
    navController: NavController,
    currentUserName: String,
    isRefreshingUser: Boolean,
    username: String,
    screenName: String,
    paddingValues: PaddingValues,
) {
        // Modifiers apply in order, so the Scaffold's paddingValues is added first and pad16 is
        // added inside it. The content clears the app bars and then gets its own inset on top of
        // that.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(LocalAppDimens.current.pad16),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top row: Avatar and Name
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Avatar placeholder - show first letter of username
                Box(
                    modifier = Modifier
                        .size(LocalAppDimens.current.logo50)
                        .clip(CircleShape)
                        .background(secondaryLightGray),
                    contentAlignment = Alignment.Center
                ) {
                    // The initial is the first character of `currentUserName`, uppercased. An
                    // empty name shows "?". Uppercasing a String can give more than one character,
                    // e.g. "ß" becomes "SS".
                    androidx.compose.material.Text(
                        text = currentUserName.firstOrNull()?.toString()?.uppercase() ?: "?",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                    )
                }

                // Keeps a pad16 gap between the avatar circle and whichever name or loading row
                // follows.
                Spacer(modifier = Modifier.width(LocalAppDimens.current.pad16))

                // Show loading state while user is being fetched
                if (isRefreshingUser && username.isBlank()) {
                    // Both conditions must hold. The loading row appears only on the first fetch,
                    // while no name has arrived yet. For example, with isRefreshingUser true and
                    // username "ana", the else branch runs and keeps showing the name, so a later
                    // refresh never falls back to "Loading...".
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The placeholder is white at alpha 0.7, so it reads dimmer than the full
                        // white name that replaces it. It uses the same size and font, so the row
                        // does not shift when the name arrives.
                        Text(
                            text = "Loading...",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                        // The 8.dp gap separates the text from the spinner. It is a fixed value,
                        // not one taken from LocalAppDimens like the other spacings.
                        Spacer(modifier = Modifier.width(8.dp))
                        // The spinner is kept at 16.dp with a 2.dp stroke so it sits inline beside
                        // the text instead of taking the full row height.
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    }
                } else {
                    // This shows currentUserName, not username, even when the two differ. If
                    // currentUserName is empty and no fetch is running, the text is blank while
                    // the avatar shows "?".
                    Text(
                        text = currentUserName,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                    )
                }
            }

            // The vertical25 padding applies above and below the divider, which separates the
            // header from the menu.
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = LocalAppDimens.current.vertical25),
                thickness = 2.dp,
                color = Color.DarkGray
            )

            // Menu Options
            ProfileMenuItem(
                icon = painterResource(Res.drawable.add_widget),
                title = "Add Widget",
                onClick = {
                    analyticsViewModel.logEvent(
                        eventName = "$screenName Add Widget clicked")
                    WidgetUtil.navigateToAddWidget()

                }
            )

            // The analytics event is logged before generateFriendInvite is called, so the click is
            // recorded even if the invite call throws.
            ProfileMenuItem(
                icon = painterResource(Res.drawable.add_friends),
                title = "Add Friends",
                onClick = {
                    analyticsViewModel.logEvent(
                        eventName = "$screenName Add Frnd clicked")
                    println("DEBUG_PROFILE: Add Friends clicked - calling generateFriendInvite()")
                    imagePickerViewModel.generateFriendInvite()
                }
            )

            // onClick is not a suspending function, so sign-out is launched in the caller's
            // coroutineScope. If that scope is cancelled before performSignOut finishes, the rest
            // of the sign-out is cancelled at its next suspension point.
            ProfileMenuItem(
                icon = painterResource(Res.drawable.sign_out),
                title = "Sign out",
                onClick = {
                    analyticsViewModel.logEvent(
                        eventName = "$screenName Signout clicked")
                    coroutineScope.launch {
                        // This lambda does nothing more once the coroutine starts. Any navigation
                        // or further logging after sign-out is left to performSignOut, which
                        // receives the navController, analyticsViewModel and screenName for that
                        // purpose.
                        performSignOut(
                            signOutService = signOutService,
                            navController = navController,
                            analyticsViewModel = analyticsViewModel,
                            screenName = screenName
                        )
                    }
                }
            )

            ProfileMenuItem(
                icon = painterResource(Res.drawable.delete_account),
                title = "Delete Account",
                onClick = {
                    analyticsViewModel.logEvent(
                        eventName = "$screenName Delete Acc clicked")
                }
            )

        }
}
