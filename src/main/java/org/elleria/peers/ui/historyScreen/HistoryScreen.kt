/*
 * Builds the connection history screen from a view model's streams and wires in the invite-code
 * flow, the social sharing sheet and a dimming loading overlay. HistoryScreen collects the view
 * model's flows into Compose state and derives one error text and an empty-loading flag from them.
 * It passes that state, plus MutableState holders it owns, down to HistoryScreenTopBar and
 * HistoryScreenPaddedContent. Several LaunchedEffects keep the bottom sheet and the
 * ImagePickerViewModel's show flag in step, log analytics and time out the error snackbar.
 * processInviteCode takes the same kind of holders the top bar receives and reports progress,
 * error and success through them from a launched coroutine.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseUser
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.service.NotificationPermissionHelper
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.common.SocialMediaSharingBottomSheet
import org.elleria.peers.ui.common.WidgetInstructionsPopup
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.keyboard
import peers.composeapp.generated.resources.tick

/**
 * Full-screen spinner over a translucent black layer, used while an invite code is being
 * generated.
 */
@Composable
fun LoadingOverlay(isLoading: Boolean, modifier: Modifier = Modifier) {
    // When isLoading is false nothing is emitted at all, so the overlay takes no space in the
    // parent Box.
    if (isLoading) {
        // The background is black at 30% alpha, so the screen underneath stays visible but dimmed.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(color = Color.Black.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(LocalAppDimens.current.logo50),
                color = primaryGreen,
                strokeWidth = 4.dp
            )
        }
    }
}

/**
 * HistoryScreen composable that streams the user's connections.
 *
 * @param modifier Modifier for styling
 * @param navController NavController for navigation
 * @param viewModel HistoryViewModel for business logic
 * @param isCurrentPage Whether this page is currently visible
 * @param widgetManager WidgetManager for handling widget operations
 */
@Composable
fun HistoryScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: HistoryViewModel = koinViewModel(),
    isCurrentPage: Boolean = true,
    widgetManager: WidgetManagerInterface = koinInject(),
    firestoreService: FirebaseFirestoreService = koinInject(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel(),
    widgetPreferencesRepository: WidgetPreferencesRepository = koinInject(),
    // ImagePickerViewModel provides the social sharing sheet state
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),

    ) {
    // State for popups
    val friendCode = remember { mutableStateOf("") }
    // isProcessing, showSuccess and inviteErrorMessage are created here and handed to the top bar,
    // which lets code that receives them, such as processInviteCode, drive this screen's icon and
    // messages.
    val isProcessing = remember { mutableStateOf(false) }
    val showSuccess = remember { mutableStateOf(false) }
    // inviteErrorMessage is passed to the top bar as both errorMessage and inviteErrorMessage, so
    // both parameters share one holder and a write through either is seen by both.
    val inviteErrorMessage = remember { mutableStateOf<String?>(null) }

    // Common dependencies for top bar
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // This is a plain property read, not Compose state, so the user handed to the top bar is
    // whatever was signed in at the latest recomposition.
    val currentUser = Firebase.auth.currentUser

    println("DEBUG_HISTORYSCREEN: HistoryScreen composing, isCurrentPage: $isCurrentPage")

    // Keyed on Unit, so the screen view is logged once each time HistoryScreen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { analyticsViewModel.logScreenView("HistoryScreen") }

    // Trigger refresh when page becomes visible
    LaunchedEffect(isCurrentPage) {
        // The effect restarts on every change of isCurrentPage but refreshes only when it turns
        // true; because the default is true, a first composition as the visible page also
        // refreshes.
        if (isCurrentPage) {
            println("DEBUG_HISTORYSCREEN: Page became visible, triggering refresh")
            viewModel.refreshOnPageVisible()
        }
    }

    println("DEBUG_HISTORYSCREEN: HistoryScreen composing")

    // State for widget instructions popup
    var isWidgetAdded by remember { mutableStateOf(false) }
    var showWidgetInstructions by remember { mutableStateOf(false) }

    // State for notification permission popup
    var showNotificationPermissionSheet by remember { mutableStateOf(false) }

    // Observe the sheet state from the ImagePickerViewModel
    val showSocialSharingSheet = imagePickerViewModel.showSocialSharingSheet.collectAsState()
    // Drives the LoadingOverlay drawn above the Scaffold further down.
    val isGeneratingInviteCode = imagePickerViewModel.isGeneratingInviteCode.collectAsState()
    // Local sheet state for this screen
    val socialSharingBottomSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    // Collect states from the view model
    val userConnections by viewModel.userConnections.collectAsState()
    val connectionLastPostTimes by viewModel.connectionLastPostTimes.collectAsState()
    val username = viewModel.username.collectAsState()
    val isRefreshingConnections by viewModel.isRefreshingConnections.collectAsState(initial = false)
    val isRefreshingUser by viewModel.isRefreshingUser.collectAsState(initial = false)
    val refreshError by viewModel.refreshError.collectAsState(initial = null)
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    // Derived UI state
    val showEmpty = isLoading && userConnections.isEmpty()
    // A view model error wins over a refresh error; if error is "A" and refreshError is "B",
    // errorText is "A", and it is null only when both are null.
    val errorText = error ?: refreshError
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showErrorSnackbar = remember { mutableStateOf(false) }
    val uid = Firebase.auth.currentUser?.uid ?: ""
    // Log error when a new error occurs on HistoryScreen
    LaunchedEffect(errorText) {
        // Keyed on errorText, so a new non-null text is logged once and the same text on
        // consecutive compositions is not logged again; the context map uses the connections and
        // showEmpty values of the composition that started the effect.
        errorText?.let {
           logError(
                analyticsViewModel,
                "history_screen_error",
                Exception(it),
                mapOf("screen" to "HistoryScreen",
                    "has_connections" to (userConnections.isNotEmpty()).toString(),
                    "is_loading" to showEmpty.toString())
            )
        }
    }

    // Icon shown in the top bar's invite code field
    val iconContent: @Composable () -> Unit = {
        when {
            // The branches are checked in order, so while a code is being processed the spinner
            // shows even if the code is six characters long or showSuccess is set.
            isProcessing.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    color = primaryGreen,
                    strokeWidth = 2.dp
                )
            }

            // The tick appears as soon as the code has exactly six characters, for example
            // "AB12CD", before any processing has been done.
            showSuccess.value || friendCode.value.length == 6 -> {
                Icon(
                    painter = painterResource(resource = Res.drawable.tick),
                    contentDescription = "Success",
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    tint = primaryGreen
                )
            }

            else -> {
                Icon(
                    painter = painterResource(resource = Res.drawable.keyboard),
                    contentDescription = "Keyboard",
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    tint = primaryGreen
                )
            }
        }
    }

    // navigation debug
    val navBackEntry by navController.currentBackStackEntryAsState()
    // The route is only printed and has no effect on what is drawn.
    val currentRoute = navBackEntry?.destination?.route
    println("DEBUG_HISTORYSCREEN: Current navigation route: $currentRoute")

    // Handle sheet visibility changes
    LaunchedEffect(showSocialSharingSheet.value) {
        // Keyed on the view model's flag: when it goes false the sheet is hidden only if it is
        // still visible, and when it goes true show() suspends the effect until the sheet has
        // opened.
        if (!showSocialSharingSheet.value) {
            if (socialSharingBottomSheetState.isVisible) {
                socialSharingBottomSheetState.hide()
                analyticsViewModel.logEvent("HistoryScreen hiding socialBS")
            }
        } else {
            socialSharingBottomSheetState.show()
            analyticsViewModel.logEvent("HistoryScreen showing socialBS")
        }
    }

    // Handle sheet dismissal by gesture
    LaunchedEffect(socialSharingBottomSheetState.targetValue, socialSharingBottomSheetState.currentValue) {
        // Both values Hidden while the flag is still true means the sheet was closed by a swipe or
        // a tap outside; resetting the flag keeps it in step, and without this the flag would stay
        // true, so a later show request would not change the key of the effect above and the sheet
        // would not reopen.
        if (socialSharingBottomSheetState.targetValue == ModalBottomSheetValue.Hidden &&
            socialSharingBottomSheetState.currentValue == ModalBottomSheetValue.Hidden &&
            showSocialSharingSheet.value) {
            println("DEBUG_SHEET: Social sharing sheet dismissed by gesture in HistoryScreen")
            analyticsViewModel.logEvent("HistoryScreen dismissed socialBS")
            imagePickerViewModel.hideSocialSharingSheet()
        }
    }

    LaunchedEffect(Unit) {
        println("DEBUG_HISTORYSCREEN: LaunchedEffect triggered")

        // Check if widget is added
        isWidgetAdded = WidgetUtil.isWidgetOnHomeScreen()

        // Track notification permission changes
        NotificationPermissionHelper.addPermissionListener { isPermissionGranted ->
            println("DEBUG_HISTORYSCREEN: Permission listener called with status: $isPermissionGranted")
            // The permission sheet flag is the inverse of the reported grant, so a denial sets it
            // true and a grant clears it.
            showNotificationPermissionSheet = !isPermissionGranted
            println("DEBUG_HISTORYSCREEN: showNotificationPermissionSheet set to: $showNotificationPermissionSheet")
        }
    }

    // Show errors as a snackbar
    LaunchedEffect(errorText) {
        // Clearing the stored message when the error goes away means the same text reappearing
        // later counts as new and is shown again.
        if (errorText == null) errorMessage.value = null
        // Only update error message if it's different
        if (errorText != null && errorText != errorMessage.value) {
            errorMessage.value = errorText
            showErrorSnackbar.value = true

            // Auto-dismiss error after 5 seconds
            delay(5000L)
            // Hides only if no newer message replaced this one during the wait.
            if (errorMessage.value == errorText) {
                showErrorSnackbar.value = false
            }
        }

        // Runs on every non-null errorText change. When an error is shown, it runs only after
        // the 5 second wait.
        if (errorText != null) analyticsViewModel.logEvent("HistoryScreen Err")
    }

    // Keyed on the view model so the sheet receives the same lambda instance across
    // recompositions.
    val onDismissSheet = remember(imagePickerViewModel) { {
        imagePickerViewModel.hideSocialSharingSheet()
    } }
    // The sheet wraps the whole screen, so the Scaffold and overlay are its background content.
    SocialMediaSharingBottomSheet(
        bottomSheetState = socialSharingBottomSheetState,
        onDismiss = onDismissSheet,
        analyticsViewModel = analyticsViewModel,

    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Main screen content
            Scaffold(
                modifier = modifier,
                containerColor = primaryBlack,
                topBar = {
                    HistoryScreenTopBar(
                        keyboardController = keyboardController,
                        scope = scope,
                        currentUser = currentUser,
                        analyticsViewModel = analyticsViewModel,
                        firestoreService = firestoreService,
                        widgetPreferencesRepository = widgetPreferencesRepository,
                        widgetManager = widgetManager,
                        historyViewModel = viewModel,
                        modifier = modifier,
                        navController = navController,
                        username = username,
                        screenName = "HistoryScreen",
                        friendCode = friendCode,
                        isProcessing = isProcessing,
                        errorMessage = inviteErrorMessage,
                        inviteErrorMessage = inviteErrorMessage,
                        showSuccess = showSuccess,
                        iconContent = iconContent,

                        )

                },
                content = {
                    HistoryScreenPaddedContent(
                        paddingValues = it,
                        modifier = modifier,
                        isLoading = showEmpty,
                        analyticsViewModel = analyticsViewModel,
                        error = errorText,
                        connections = rememberUpdatedState(userConnections),
                        viewModel = viewModel,
                        navController = navController,
                        currentUserId = uid,
                        connectionLastPostTimes = rememberUpdatedState(connectionLastPostTimes),
                        screenName = "HistoryScreen",
                        showErrorSnackbar = showErrorSnackbar,
                        errorMessage = errorMessage
                    )
                }
            )
            // Placed after the Scaffold in the same Box and given a zIndex of 10 so it draws above
            // the screen content.
            LoadingOverlay(
                isLoading = isGeneratingInviteCode.value,
                modifier = Modifier.zIndex(10f) // Ensure it's on top
            )
        }
    }

    // Widget instructions sheet
    if (showWidgetInstructions) {
        // Remembered without keys, so these lambdas keep one instance while the popup stays in
        // composition; both close the popup by clearing the local flag.
        val onDismissWidget = remember { {
            showWidgetInstructions = false
        } }
        val onAddWidget = remember { {
            showWidgetInstructions = false
            // The popup is closed first, then navigation toward adding a widget is started.
            WidgetUtil.navigateToAddWidget()
        } }
        WidgetInstructionsPopup(
            onDismiss = onDismissWidget,
            analyticsViewModel = analyticsViewModel,
            onNavigateToHomeScreen = onAddWidget
        )
    }

}

/**
 * Starts the invite flow and returns at once; results arrive only through isProcessing,
 * errorMessage and showSuccess, and errorMessage is set to one of a fixed set of texts for each
 * failure path.
 */
internal fun processInviteCode(
    scope: CoroutineScope,
    user: FirebaseUser?,
    analyticsViewModel: AnalyticsViewModel,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showSuccess: MutableState<Boolean>,
    code: String
) {
    // Runs on the caller's scope, so leaving the composition that owns the scope cancels an invite
    // still in progress.
    scope.launch {
        // The previous error is cleared before any check, so a stale message never sits beside a
        // new attempt.
        isProcessing.value = true
        errorMessage.value = null

        try {
            val userId = user?.uid
            // Every early return below still passes through finally, which clears isProcessing.
            if (userId == null) {
                errorMessage.value = "User not authenticated"
                return@launch
            }

            println("DEBUG_FRIEND_POPUP: Processing invite code: $code for user: $userId")
            analyticsViewModel.logEvent("FriendPopup processing code")

            // Get invite from Firestore
            val inviteResult = firestoreService.getInviteCodeDetails(code)
            // A failed lookup and a successful lookup with no invite both end as "Invalid invite
            // code"; only the analytics event differs.
            if (inviteResult.isFailure) {
                errorMessage.value = "Invalid invite code"
                analyticsViewModel.logEvent("FriendPopup code not found")
                return@launch
            }

            val invite = inviteResult.getOrNull()
            if (invite == null) {
                errorMessage.value = "Invalid invite code"
                analyticsViewModel.logEvent("FriendPopup invalid code")
                return@launch
            }

            val inviterId = invite.userId
            // Redeeming one's own code is rejected before processInvite is called, so nothing is
            // written for it.
            if (inviterId == userId) {
                errorMessage.value = "You cannot add yourself"
                return@launch // Early return, finally block will still execute
            }

            // Process the invite - this adds the friend
            val success = firestoreService.processInvite(invite)
            // processInvite returning false gives "Failed to add friend", while an exception
            // thrown from it reaches the generic catch and becomes "Network error".
            if (success) {
                println("DEBUG_FRIEND_POPUP: Invite processed successfully")
                analyticsViewModel.logEvent("FriendPopup code success")

                // Add to widget preferences
                try {
                    // Each widget step has its own try so a widget failure is only printed and
                    // does not block the notification, refresh or success state.
                    widgetPreferencesRepository.addConnectionToSelected(inviterId)
                    println("DEBUG_FRIEND_POPUP: Added to widget preferences")
                } catch (e: Exception) {
                    println("DEBUG_FRIEND_POPUP: Failed to add to widget: ${e.message}")
                }
                // Trigger widget refresh
                try {
                    widgetManager.scheduleImmediateWidgetRefresh()
                    println("DEBUG_FRIEND_POPUP: Widget refresh triggered")
                } catch (e: Exception) {
                    println("DEBUG_FRIEND_POPUP: Widget refresh failed: ${e.message}")
                }

                // Send notification to inviter about invite acceptance
                historyViewModel.sendInviteAcceptedNotification(inviterId)
                // The list's rows come from the cache that this refresh fills.
                historyViewModel.refreshData()

                // Show success state
                showSuccess.value = true
                // showSuccess is set only after the notification and refresh calls return; if
                // either throws, the catch below sets "Network error" even though processInvite
                // already succeeded.
                analyticsViewModel.logEvent("FriendPopup friend added")
            } else {
                errorMessage.value = "Failed to add friend"
                analyticsViewModel.logEvent("FriendPopup failed to add")
            }

        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be caught first and rethrown;
            // otherwise cancelling the scope would be reported as a network error.
            throw e
        } catch (e: Exception) {
            println("DEBUG_FRIEND_POPUP: Exception: ${e.message}")
            // Any other exception, whatever its cause, is shown to the user as "Network error".
            errorMessage.value = "Network error"
            analyticsViewModel.logEvent("FriendPopup network error")
        } finally {
            // Runs on every path, including early returns, failures and cancellation, so the
            // spinner in the top bar never stays on.
            isProcessing.value = false
        }
    }
}
