/*
 * Builds the image capture and sharing screen, with a dimmed loading spinner and a text reveal
 * effect as helpers. ImagePickerScreen reads its state from the view model's flows. It keeps three
 * modal bottom sheets in step with the view model's show flags in both directions: a flag change
 * shows or hides its sheet, and a sheet closed by gesture calls back to clear its flag. Camera and
 * gallery results both go to processSharedImage. The screen state and the capture press animations
 * are passed to SocialSharingContent, which sits inside the post-sharing and social-sharing sheet
 * wrappers.
 */
package org.elleria.peers.ui.imagePicker

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.Font
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.service.rememberCameraManager
import org.elleria.peers.service.rememberGalleryManager
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.common.SocialMediaPostSharingBottomSheet
import org.elleria.peers.ui.common.SocialMediaSharingBottomSheet
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

// Loading overlay component
@Composable
fun LoadingOverlay(
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // Draws nothing when not loading; otherwise a full-size 30% black scrim with the spinner
    // centred on it.
    if (isLoading) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(
                    Color.Black.copy(alpha = 0.3f)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The spinner's size comes from the app's dimension set, while its stroke stays at a
            // fixed 4dp.
            CircularProgressIndicator(
                modifier = Modifier.size(LocalAppDimens.current.logo50),
                color = primaryGreen,
                strokeWidth = 4.dp
            )
        }
    }
}

/**
 * Reveals text one character per typingSpeed milliseconds. For "Hi" at 50ms it shows "" at first,
 * "H" after 50ms and "Hi" after 100ms. Empty text skips the loop and stays blank. typingSpeed is
 * not an effect key, so changing it mid-reveal does not restart the animation.
 */
@Composable
fun TypingText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontSize: androidx.compose.ui.unit.TextUnit = MaterialTheme.typography.headlineSmall.fontSize,
    fontFamily: androidx.compose.ui.text.font.FontFamily = androidx.compose.ui.text.font.FontFamily(
        Font(Res.font.Nunito_Regular)
    ),
    typingSpeed: Long = 50L // milliseconds per character
) {
    // Keyed on text so that new text starts from a fresh state instead of briefly showing the old
    // prefix.
    val displayedText = remember(text) { mutableStateOf("") }

    // When text changes, the running reveal is cancelled and relaunched, so an old loop never
    // writes into the new string.
    LaunchedEffect(text) {
        displayedText.value = ""
        for (i in text.indices) {
            delay(typingSpeed)
            // Each step sets a whole prefix rather than appending, so the shown text is always an
            // exact prefix of text.
            displayedText.value = text.take(i + 1)
        }
    }

    Text(
        text = displayedText.value,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontFamily = fontFamily
    )
}

@OptIn(
    ExperimentalMaterialApi::class,
    ExperimentalMaterial3Api::class
)
@Composable
fun ImagePickerScreen(
    navController: NavController,
    viewModel: ImagePickerViewModel = koinViewModel(),
    widgetManager: WidgetManagerInterface = koinInject(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel()

) {
    // These flows are kept as State objects rather than delegated, because they are passed down
    // and read through .value by the content composable.
    val capturedImage = viewModel.capturedImage.collectAsState()
    val cameraFacing = viewModel.cameraFacing.collectAsState()
    val flashMode = viewModel.flashMode.collectAsState()
    val isUploading = viewModel.isUploading.collectAsState()
    val uploadProgress = viewModel.uploadProgress.collectAsState()
    val uploadError = viewModel.uploadError.collectAsState()
    val uploadSuccess = viewModel.uploadSuccess.collectAsState()
    val cameraPermissionGranted = viewModel.cameraPermissionGranted.collectAsState()

    // Connection related states
    val userConnections by viewModel.userConnections.collectAsState()
    // Used only to seed the local selection list each time the friend sheet opens.
    val selectedConnectionIds by viewModel.selectedConnectionIds.collectAsState()
    val isLoadingConnections by viewModel.isLoadingConnections.collectAsState()
    val currentStage = viewModel.currentStage.collectAsState()
    val showFriendSelectionSheet by viewModel.showFriendSelectionSheet.collectAsState()
    val showSocialSharingSheet by viewModel.showSocialSharingSheet.collectAsState()
    val isFriendSelectionLoading by viewModel.isFriendSelectionLoading.collectAsState()
    val isCaptionFocused by viewModel.isCaptionFocused.collectAsState()

    val progressMessage = viewModel.progressMessage.collectAsState()

    val showPostSharingSheet by viewModel.showPostSharingSheet.collectAsState()
    val capturedImageForSharing by viewModel.capturedImageForSharing.collectAsState()
    val uploadedImageUrl by viewModel.uploadedImageUrl.collectAsState()
    val isGeneratingInviteCode by viewModel.isGeneratingInviteCode.collectAsState()

    // The caption lives in a plain remember, so it survives recomposition but resets when the
    // screen leaves composition.
    val captionText = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val captionFocusRequester = remember { FocusRequester() }
    // Runs once for each entry of the screen into composition.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("ImagePicker")
    }
    // Clears focus when the screen leaves composition, so focus does not stay on the caption
    // field.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus()
        }
    }


    // skipHalfExpanded makes each sheet move straight between hidden and fully expanded.
    val friendSelectionSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    val socialSharingSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    val coroutineScope = rememberCoroutineScope()
    // A local copy of the selection, refilled from selectedConnectionIds whenever the friend sheet
    // opens, so unsaved picks from an earlier opening are discarded.
    val selectedConnections = remember { mutableStateListOf<String>() }

    val postSharingSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true
    )

    // Prefixes every analytics event name here, giving for example "ImagePicker showing
    // frndSelection".
    val screenName = "ImagePicker"

    // Initialize camera permission check
    CameraPermissionInitializer()

    // The permission check is given an empty callback, so its result is only used through the view
    // model's own state.
    LaunchedEffect(Unit) {
        viewModel.checkCameraPermission { }
        viewModel.loadUserConnections()
    }

    // SYNCHRONIZE STATE: Handle friend selection sheet sync with ViewModel state
    LaunchedEffect(showFriendSelectionSheet) {
        // Copying the selection and clearing focus happen before show(), which suspends until the
        // sheet finishes animating in.
        if (showFriendSelectionSheet) {
            analyticsViewModel.logEvent("$screenName showing frndSelection")

            selectedConnections.clear()
            selectedConnections.addAll(selectedConnectionIds)
            focusManager.clearFocus()

            friendSelectionSheetState.show()
        } else {
            // The isVisible check avoids a spurious log and hide() call, for example on first
            // composition, when the flag starts false and the sheet is already hidden.
            if (friendSelectionSheetState.isVisible) {
                analyticsViewModel.logEvent("$screenName hiding frndSelection")
                friendSelectionSheetState.hide()
            }
        }

    }

// SYNCHRONIZE STATE: Handle friend selection sheet gesture dismissal
    LaunchedEffect(friendSelectionSheetState.targetValue, friendSelectionSheetState.currentValue) {
        // A sheet that is settled Hidden while the flag is still true was closed by a swipe or an
        // outside tap. Clearing the flag here matters: otherwise a later set to true would not
        // change the effect key, and the sheet would not reopen.
        if (friendSelectionSheetState.targetValue == ModalBottomSheetValue.Hidden &&
            friendSelectionSheetState.currentValue == ModalBottomSheetValue.Hidden &&
            showFriendSelectionSheet) {
            println("DEBUG_SHEET: Friend selection sheet dismissed by gesture")
            analyticsViewModel.logEvent("$screenName dismissed frndSelection")
            viewModel.hideFriendSelectionSheet()
        }
    }

// SYNCHRONIZE STATE: Handle social sharing sheet sync with ViewModel state
    LaunchedEffect(showSocialSharingSheet) {
        // Unlike the friend sheet, this one logs only after show() completes.
        if (showSocialSharingSheet) {
            socialSharingSheetState.show()
            analyticsViewModel.logEvent("$screenName showing socialBS")
        } else {
            if (socialSharingSheetState.isVisible) {
                analyticsViewModel.logEvent("$screenName hiding socialBS")
                socialSharingSheetState.hide()
            }
        }
    }

// SYNCHRONIZE STATE: Handle social sharing sheet gesture dismissal
    LaunchedEffect(socialSharingSheetState.targetValue, socialSharingSheetState.currentValue) {
        // Same gesture-dismissal rule as for the friend sheet, applied to the social sharing
        // sheet.
        if (socialSharingSheetState.targetValue == ModalBottomSheetValue.Hidden &&
            socialSharingSheetState.currentValue == ModalBottomSheetValue.Hidden &&
            showSocialSharingSheet) {
            println("DEBUG_SHEET: Social sharing sheet dismissed by gesture")
            analyticsViewModel.logEvent("$screenName dismissed socialBS")
            viewModel.hideSocialSharingSheet()
        }
    }

// SYNCHRONIZE STATE: Handle post sharing sheet sync with ViewModel state
    LaunchedEffect(showPostSharingSheet) {

        // Requests a widget refresh on every change of this flag, including the first composition,
        // before the sheet is shown or hidden.
        widgetManager.scheduleImmediateWidgetRefresh()
        println("DEBUG_IMAGEPICKER_REFRESH")
        if (showPostSharingSheet) {
            postSharingSheetState.show()
            analyticsViewModel.logEvent("$screenName showing postSharingBS")
        } else {
            if (postSharingSheetState.isVisible) {
                analyticsViewModel.logEvent("$screenName hiding postSharingBS")
                postSharingSheetState.hide()
            }
        }

    }

// SYNCHRONIZE STATE: Handle post sharing sheet gesture dismissal
    LaunchedEffect(postSharingSheetState.targetValue, postSharingSheetState.currentValue) {
        // Same gesture-dismissal rule again, here resetting the post-sharing flag.
        if (postSharingSheetState.targetValue == ModalBottomSheetValue.Hidden &&
            postSharingSheetState.currentValue == ModalBottomSheetValue.Hidden &&
            showPostSharingSheet) {
            println("DEBUG_SHEET: Post sharing sheet dismissed by gesture")
            analyticsViewModel.logEvent("$screenName dismissed postSharingBS")
            viewModel.hidePostSharingSheet()
        }
    }


    // The camera manager's return value is not kept; only its callback is used, and it routes
    // images the same way as the gallery.
    rememberCameraManager { image ->
        viewModel.processSharedImage(image)
    }

    // The gallery manager is kept and passed down so the content can launch the picker.
    val galleryManager = rememberGalleryManager { image ->
        viewModel.processSharedImage(image)
    }

    // Enhanced animation states for capture button press effect
    val isCaptureAnimating = remember { mutableStateOf(false) }

    // Multiple animation values for different effects
    val captureScale = animateFloatAsState(
        targetValue = if (isCaptureAnimating.value) 0.85f else 1f,
        animationSpec = tween(
            durationMillis = 150,
            easing = FastOutSlowInEasing
        ),
        finishedListener = {
            // Reverse the animation when it finishes
            if (isCaptureAnimating.value) {
                // Setting isCaptureAnimating to true shrinks the button from 1 to 0.85 over 150ms.
                // This listener then flips the flag back, so the button springs back to 1 and each
                // press is one complete shrink-and-return.
                isCaptureAnimating.value = false
            }
        }
    )

    // Alpha falls to 0.7 within 100ms and stays there until the scale animation clears the flag at
    // about 150ms, then returns to 1. The pulse value below rises only while no image has been
    // captured.
    val captureAlpha = animateFloatAsState(
        targetValue = if (isCaptureAnimating.value) 0.7f else 1f,
        animationSpec = tween(
            durationMillis = 100,
            easing = LinearEasing
        )
    )

    // Pulse effect
    val pulseAlpha by animateFloatAsState(
        targetValue = if (isCaptureAnimating.value && capturedImage.value == null) 0.3f else 0f,
        animationSpec = tween(
            durationMillis = 200,
            easing = LinearEasing
        )
    )


    // While no upload URL exists, the post-sharing sheet receives an empty string.
    val finalImageUrl: String = uploadedImageUrl ?: ""
    // Skip only clears the post-sharing flag; the flag's sync effect then hides the sheet.
    val resetAndNavigateBack = {
        viewModel.hidePostSharingSheet()
    }

    // POST-UPLOAD BOTTOM SHEET
    SocialMediaPostSharingBottomSheet(
        bottomSheetState = postSharingSheetState,
        onSkipClick = resetAndNavigateBack,
        analyticsViewModel = analyticsViewModel,
        imageUrl = finalImageUrl
    ) {
        // The social sheet is nested inside the post-sharing sheet, and the sharing content is
        // nested inside the social sheet. Dismissing the social sheet clears its flag, so its sync
        // effect and the gesture check agree.
        SocialMediaSharingBottomSheet(
            bottomSheetState = socialSharingSheetState,
            onDismiss = {
                viewModel.hideSocialSharingSheet()
            },
            analyticsViewModel = analyticsViewModel
        ) {
            // The content receives State holders and the caption's mutable state, so it reads
            // current values and can write the caption back.
            SocialSharingContent(
                friendSelectionSheetState = friendSelectionSheetState,
                selectedConnections = selectedConnections,
                coroutineScope = coroutineScope,
                viewModel = viewModel,
                analyticsViewModel = analyticsViewModel,
                userConnections= userConnections,
                isFriendSelectionLoading = isFriendSelectionLoading,
                screenName = screenName,
                caption = captionText,
                progressMessage = progressMessage,
                capturedImage = capturedImage,
                isUploading = isUploading,
                uploadSuccess = uploadSuccess,
                uploadError = uploadError,
                uploadProgress = uploadProgress,
                captionFocusRequester = captionFocusRequester,
                cameraPermissionGranted = cameraPermissionGranted,
                cameraFacing = cameraFacing,
                flashMode = flashMode,
                focusManager = focusManager,
                galleryManager = galleryManager,
                captureScale = captureScale,
                captureAlpha = captureAlpha,
                currentStage = currentStage,
                isCaptureAnimating = isCaptureAnimating,
                isGeneratingInviteCode = isGeneratingInviteCode,
            )
        }
    }
}
