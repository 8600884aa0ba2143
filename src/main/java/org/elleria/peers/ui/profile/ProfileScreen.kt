/*
 * Composables for the user profile screen. ProfileScreen gets its services and view models from
 * Koin, logs a screen view, and forces a reload of user data for the signed-in user. It derives a
 * display name from the username flow. It keeps the social sharing bottom sheet in step with the
 * image picker view model's flag in both directions: flag changes drive the sheet, and dismissals
 * by gesture clear the flag. The Scaffold with the top bar and profile content is drawn inside
 * that sheet, and LoadingOverlay covers it while an invite code is being generated.
 * ProfileMenuItem draws one tappable icon-and-title row.
 */
package org.elleria.peers.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import org.jetbrains.compose.resources.Font
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.remote.AuthService
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryBlack
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.common.SocialMediaSharingBottomSheet
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

/**
 * When isLoading is false nothing is composed, so the overlay takes no space. When it is true, it
 * fills its parent with a 30% black scrim and centres a green spinner. The caller's modifier is
 * applied first, so a zIndex passed in decides where it stacks.
 */
@Composable
fun LoadingOverlay(isLoading: Boolean, modifier: Modifier = Modifier) {
    if (isLoading) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(LocalAppDimens.current.logo50),
                color = PrimaryGreen,
                strokeWidth = 4.dp
            )
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileScreen(
    navController: NavController,
    authService: AuthService = koinInject(),
    historyViewModel: HistoryViewModel = koinInject(),
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),
    firestoreService: FirebaseFirestoreService = koinInject(),
    signOutService: SignOutService = koinInject(),
    widgetManager: WidgetManagerInterface = koinInject(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel<AnalyticsViewModel>()
) {
    // Analytics setup
    val screenName = "Profile"
    // Keyed on Unit, so the screen view is logged once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        // Log screen view
        analyticsViewModel.logScreenView(screenName)
    }
    // Read directly on each composition rather than collected as state, so a sign-in change does
    // not by itself recompose the screen.
    val currentUser = Firebase.auth.currentUser

    // State from ViewModels
    val username by historyViewModel.username.collectAsState()
    // Shows false until the flow first emits.
    val isRefreshingUser by historyViewModel.isRefreshingUser.collectAsState(initial = false)
    val isGeneratingInviteCode by imagePickerViewModel.isGeneratingInviteCode.collectAsState()

    // Force user data refresh when profile screen is opened
    val currentUserProfileKey = currentUser?.uid
    // Keyed on the uid, so the refresh runs again when the signed-in user changes. When there is
    // no user the uid is null, the let block is skipped, and nothing is refreshed.
    LaunchedEffect(currentUserProfileKey) {
        currentUser?.uid?.let { userId ->
            println("DEBUG_PROFILE: ProfileScreen opened, forcing user data refresh")
            historyViewModel.forceRefreshUserData()
        }
    }
    // A blank or whitespace-only username falls back to "Peer". For example, "  " gives "Peer",
    // while "mila" stays "mila".
    val currentUserName = username.takeIf { it.isNotBlank() } ?: "Peer"

    // take(2) returns the whole string when it is shorter. "Peer" gives "PE", and "a" gives "A".
    val initials = currentUserName.take(2).uppercase()


    // State for profile screen
    val showImagePickerDialog = remember { mutableStateOf(false) }

    // Bottom sheet state and coroutine scope
    val bottomSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
    // Tied to this composition and passed to ProfileContent, so work launched there is cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val isRefreshingUserData = remember { mutableStateOf(false) }
    val refreshError = remember { mutableStateOf<String?>(null) }
    val refreshErrorMessage = remember { mutableStateOf<String?>(null) }


    // Bottom sheet for social sharing
    val showSocialSharingSheet by imagePickerViewModel.showSocialSharingSheet.collectAsState()
    val isSharingSheetLoading = remember { mutableStateOf(false) }
    val sharedInviteCode = remember { mutableStateOf("") }
    
    // Bottom sheet for social media sharing
    val socialSharingBottomSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )
    
    // Show the bottom sheet when showSocialSharingSheet becomes true
    LaunchedEffect(showSocialSharingSheet) {
        // Runs on every change of the flag, including the first composition, so a widget refresh
        // is requested both when the sheet opens and when it closes.
        widgetManager.scheduleImmediateWidgetRefresh()
        println("DEBUG_IMAGEPICKER_REFRESH")
        // show() and hide() suspend while the sheet animates. If the flag flips again
        // mid-animation, this effect restarts and the earlier call is cancelled.
        if (showSocialSharingSheet) {
            socialSharingBottomSheetState.show()
        } else if (socialSharingBottomSheetState.isVisible) {
            // Hide the sheet if showSocialSharingSheet is false but sheet is visible
            socialSharingBottomSheetState.hide()
        }
    }

    // Track when the sheet was actually closed by a gesture
    LaunchedEffect(socialSharingBottomSheetState.targetValue, socialSharingBottomSheetState.currentValue) {
        // Matches the case where the sheet has settled hidden while the view model still says it
        // is shown, which happens when it is swiped away or tapped outside. Clearing the flag
        // keeps both sides in step, so the next request to show is a real change that triggers the
        // effect above again.
        if (socialSharingBottomSheetState.targetValue == ModalBottomSheetValue.Hidden && 
            socialSharingBottomSheetState.currentValue == ModalBottomSheetValue.Hidden && 
            showSocialSharingSheet) {
            println("DEBUG_SHEET: Social sharing sheet dismissed by gesture in ProfileScreen")
            // Sheet was closed by gesture, notify the ViewModel
            analyticsViewModel.logEvent("$screenName dismissed socialBS")
            imagePickerViewModel.hideSocialSharingSheet()
        }
    }

    // The sheet wraps the whole screen as its content. Dismissal through its callback clears the
    // same view model flag as a gesture does.
    SocialMediaSharingBottomSheet(
        bottomSheetState = socialSharingBottomSheetState,
        onDismiss = {
            imagePickerViewModel.hideSocialSharingSheet()
        },
        analyticsViewModel = analyticsViewModel
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Wrapped in a lambda because Scaffold takes the top bar as a composable slot.
            val topBottomBar:@Composable ()->Unit = {
                ProfileTopBar(navController, analyticsViewModel, screenName)
            }
            // innerPadding is forwarded to ProfileContent so the content is laid out below the top
            // bar instead of under it.
            Scaffold(
                containerColor = PrimaryBlack,
                topBar = topBottomBar,
                content = { innerPadding ->
                    ProfileContent(
                        analyticsViewModel = analyticsViewModel,
                        imagePickerViewModel = imagePickerViewModel,
                        coroutineScope = coroutineScope,
                        signOutService = signOutService,
                        navController = navController,
                        currentUserName = currentUserName,
                        isRefreshingUser = isRefreshingUser,
                        username = username,
                        screenName = screenName,
                        paddingValues = innerPadding
                    )
                },
            )
            // Placed after the Scaffold in the same Box and given zIndex 10, so it draws above the
            // screen content while isGeneratingInviteCode is true.
            LoadingOverlay(
                modifier = Modifier.zIndex(10f),
                isLoading = isGeneratingInviteCode
            )
        }
    }
}

/**
 * clickable is applied before padding, so the tap target includes the 16dp of vertical padding.
 */
@Composable
fun ProfileMenuItem(icon: Painter, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(LocalAppDimens.current.logo50)
                .clip(CircleShape)
                .background(Color.DarkGray),
            contentAlignment = Alignment.Center
        ) {
            // The title also serves as the content description. The white tint replaces the
            // painter's own colours.
            Icon(
                painter = icon,
                contentDescription = title,
                modifier = Modifier.size(LocalAppDimens.current.size25),
                tint = Color.White
            )
        }

        Spacer(modifier = Modifier.width(LocalAppDimens.current.pad16))

        Text(
            text = title,
            color = Color.White,
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
