/*
 * Builds the home feed screen: it reads posts, loading, error and filter state from HomeViewModel
 * and sharing state from ImagePickerViewModel, then draws a top bar and content inside a social
 * sharing bottom sheet. Several LaunchedEffects keep things in step: the sheet follows the view
 * model's showSocialSharingSheet flag, and a sheet closed by gesture clears that flag again.
 * Another effect refreshes the feed whenever the page becomes visible, and another shows each new
 * error for five seconds before clearing it. The expanded, showErrorSnackbar and errorMessage
 * holders are created here and handed to the top bar and content, so both sides share one copy of
 * that state.
 */
package org.elleria.peers.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryBlack
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.common.SocialMediaSharingBottomSheet
import org.elleria.peers.ui.common.WidgetInstructionsPopup
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

/**
 * Draws nothing when isLoading is false; otherwise it fills its parent with a 30% black scrim and
 * centres a green spinner sized by logo50, so the caller's modifier is applied before fillMaxSize.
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

/**
 * Every dependency except navController has a Koin default, so a caller can pass only the
 * NavController; isCurrentPage defaults to true, which lets the visibility refresh fire on first
 * composition.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    viewModel: HomeViewModel = koinViewModel(),
    imageViewModel: ImagePickerViewModel = koinViewModel(),
    widgetManager: WidgetManagerInterface = koinInject(),
    isCurrentPage: Boolean = true,
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {

    // Each collectAsState delegate recomposes the screen when its flow emits, and the effects
    // below are keyed on these values.
    val posts by viewModel.posts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val initialLoadComplete by viewModel.initialLoadComplete.collectAsState()
    val error by viewModel.error.collectAsState()
    val currentFilter by viewModel.currentFilter.collectAsState()

    val showSocialSharingSheet by imageViewModel.showSocialSharingSheet.collectAsState()
    val isGeneratingInviteCode by imageViewModel.isGeneratingInviteCode.collectAsState()

    // With skipHalfExpanded set, the sheet moves only between Hidden and Expanded, which the
    // gesture-dismiss check below relies on.
    val socialSharingBottomSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    // Keyed on Unit, so the screen view is logged once each time HomeScreen enters composition,
    // not on recomposition.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("HomeScreen")
    }
    // Show/hide social sharing bottom sheet based on state
    LaunchedEffect(showSocialSharingSheet) {
        // Runs before the show/hide branch on every change of the flag, including the first
        // composition.
        widgetManager.scheduleImmediateWidgetRefresh()
        println("DEBUG_IMAGEPICKER_REFRESH")

        if (showSocialSharingSheet) {
            socialSharingBottomSheetState.show()
            analyticsViewModel.logEvent("HomeScreen showing socialBS")
        } else {
            // Hiding only a visible sheet means the first run, where the flag starts false,
            // neither animates nor logs a hide.
            if (socialSharingBottomSheetState.isVisible) {
                socialSharingBottomSheetState.hide()
                analyticsViewModel.logEvent("HomeScreen hiding socialBS")
            }
        }
    }

    // Handle bottom sheet dismissal (swipe down, etc.)
    LaunchedEffect(socialSharingBottomSheetState.targetValue, socialSharingBottomSheetState.currentValue) {
        // Both values Hidden while the flag is still true means the sheet closed without the view
        // model asking, so the flag is cleared to keep the next show request working.
        if (socialSharingBottomSheetState.targetValue == ModalBottomSheetValue.Hidden &&
            socialSharingBottomSheetState.currentValue == ModalBottomSheetValue.Hidden &&
            showSocialSharingSheet) {
            println("DEBUG_SHEET: Social sharing sheet dismissed by gesture in HomeScreen")
            analyticsViewModel.logEvent("HomeScreen dismissed socialBS")
            imageViewModel.hideSocialSharingSheet()
        }
    }

    // Print state changes for debugging
    LaunchedEffect(posts, isLoading, initialLoadComplete, error) {
        println("DEBUG_HOMESCREEN_STATE: ========== STATE UPDATE ==========")
        println("DEBUG_HOMESCREEN_STATE: posts.size = ${posts.size}")
        println("DEBUG_HOMESCREEN_STATE: posts.isEmpty() = ${posts.isEmpty()}")
        println("DEBUG_HOMESCREEN_STATE: isLoading = $isLoading")
        println("DEBUG_HOMESCREEN_STATE: initialLoadComplete = $initialLoadComplete")
        println("DEBUG_HOMESCREEN_STATE: error = $error")
        println("DEBUG_HOMESCREEN_STATE: currentFilter = ${currentFilter.toString()}")

        // Branches are tried in order; for example, posts empty with isLoading true and
        // initialLoadComplete true skips the first branch and lands on the empty case, while posts
        // empty, not loading and not yet complete falls through to else.
        when {
            isLoading && posts.isEmpty() && !initialLoadComplete -> {
                println("DEBUG_HOMESCREEN_STATE: ✅ WILL SHOW: Loading Screen")
                analyticsViewModel.logEvent("HomeScreen showing Loading")
            }
            posts.isEmpty() && initialLoadComplete -> {
                println("DEBUG_HOMESCREEN_STATE: ⚠️ WILL SHOW: Empty Screen")
                analyticsViewModel.logEvent("HomeScreen showing empty")
            }
            posts.isNotEmpty() -> {
                println("DEBUG_HOMESCREEN_STATE: ✅ WILL SHOW: Posts Grid")
                analyticsViewModel.logEvent("HomeScreen showing Posts Grid")
            }
            else -> {
                println("DEBUG_HOMESCREEN_STATE: ❌ WILL SHOW: Fallback (this shouldn't happen)")
            }
        }
        println("DEBUG_HOMESCREEN_STATE: =====================================")
    }
    // Log errors when they occur on HomeScreen
    LaunchedEffect(error) {
        // The posts and isLoading values in the context map are the ones captured when this effect
        // runs for the new error.
        error?.let { errorMessage ->
            analyticsViewModel.logError(
                "home_screen_error",
                Exception(errorMessage),
                mapOf(
                    "screen" to "HomeScreen",
                    "has_posts" to posts.isNotEmpty().toString(),
                    "is_refreshing" to isLoading.toString()
                )
            )
        }
    }

    var showSheetState by remember { mutableStateOf(false) }
    var showInstructions by remember { mutableStateOf(false) }
    var showPopupDummy by remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showErrorSnackbar = remember { mutableStateOf(false) }

    // The label must match an entry in options exactly, since the top bar marks the selected
    // option by this string.
    val selectedOption=when(currentFilter) {
        ActivityFilter.MY_ACTIVITY -> "My Activity"
        ActivityFilter.EVERYONE_ACTIVITY -> "Everyone Activity"
    }
    val options = listOf("Everyone Activity", "My Activity")

    // Trigger refresh when page becomes visible
    LaunchedEffect(isCurrentPage) {
        if (isCurrentPage) {
            println("DEBUG_HOMESCREEN_LIFECYCLE: Page became visible, triggering refresh")
            viewModel.refreshOnPageVisible()
        }
    }

    LaunchedEffect(Unit) {
        widgetManager.scheduleImmediateWidgetRefresh()
        println("DEBUG_HOMESCREEN_LIFECYCLE: Widget refresh scheduled")
        println("DEBUG_HOMESCREEN_LIFECYCLE: ====================================")
    }

    // Track error state changes
    LaunchedEffect(error) {
        // Clearing the held message here lets a later error with the same text pass the inequality
        // check.
        if (error == null) errorMessage.value = null
        // An error equal to the one currently held is skipped. The held message is cleared on
        // auto-dismiss and when the error clears, so the same error can show again later.
        if (error != null && error != errorMessage.value) {
            println("DEBUG_HOMESCREEN_ERROR: New error received: $error")
            errorMessage.value = error
            showErrorSnackbar.value = true
            // Auto-dismiss error after 5 seconds
            delay(5000)
            // If error changes during the five-second wait, LaunchedEffect cancels this coroutine,
            // so neither the dismiss nor the analytics event after it runs for the old error; this
            // check also skips the dismiss when errorMessage was changed elsewhere during the
            // wait.
            if (errorMessage.value == error) {
                println("DEBUG_HOMESCREEN_ERROR: Auto-dismissing error: $error")
                showErrorSnackbar.value = false
                errorMessage.value = null
                viewModel.clearError()
            }
        }
        // Runs on every change to a non-null error.
        if (error != null) analyticsViewModel.logEvent("HomeScreen Err received")
    }

    // The sheet wraps the whole screen, and its onDismiss clears the same flag that the show/hide
    // effect watches.
    SocialMediaSharingBottomSheet(
        bottomSheetState = socialSharingBottomSheetState,
        onDismiss = { imageViewModel.hideSocialSharingSheet() },
        analyticsViewModel = analyticsViewModel
    ) {
        // The Box stacks the Scaffold and the overlay, and zIndex 10 keeps the overlay drawn above
        // the Scaffold while an invite code is generated.
        Box(modifier = Modifier.fillMaxSize()) {
            // The screen's modifier goes to the top bar, not to the Scaffold, which gets only the
            // small1 padding.
            Scaffold(
                modifier = Modifier
                    .padding(LocalAppDimens.current.small1),
                topBar = {
                    HomeScreenTopBar(
                        modifier = modifier,
                        analyticsViewModel = analyticsViewModel,
                        imageViewModel = imageViewModel,
                        expanded = expanded,
                        selectedOption = selectedOption,
                        options = options,
                        viewModel = viewModel,
                        screenName = "Home"
                    )
                },
                containerColor = PrimaryBlack,
            )
            { innerPadding ->
                HomeScreenContent(
                    posts = posts,
                    currentFilter = currentFilter,
                    paddingValues = innerPadding,
                    analyticsViewModel = analyticsViewModel,
                    navController = navController,
                    error = error,
                    isLoading = isLoading,
                    initialLoadComplete = initialLoadComplete,
                    screenName = "Home",
                    showErrorSnackbar = showErrorSnackbar,
                    errorMessage = errorMessage,
                    viewModel = viewModel
                )
            }

            // Show loading overlay when generating invite code
            LoadingOverlay(
                isLoading = isGeneratingInviteCode,
                modifier = Modifier.zIndex(10f)
            )
        }
    }

    // Both callbacks reset showInstructions before anything else, so the popup leaves composition
    // on dismiss and before the add-widget navigation.
    if (showInstructions) {
        WidgetInstructionsPopup(
            onDismiss = { showInstructions = false },
            analyticsViewModel = analyticsViewModel,
            onNavigateToHomeScreen = {
                showInstructions = false
                WidgetUtil.navigateToAddWidget()
            }
        )
    }
}
