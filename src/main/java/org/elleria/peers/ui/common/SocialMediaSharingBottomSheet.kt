package org.elleria.peers.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SocialMediaSharingBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    onSkipClick: () -> Unit,
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),
    historyViewModel: HistoryViewModel = koinInject(),
    service: FirebaseFirestoreService = koinInject(),
    wmi: WidgetManagerInterface = koinInject(),
    repository: WidgetPreferencesRepository = koinInject(),
    analyticsViewModel: AnalyticsViewModel,
    content: @Composable () -> Unit,
) {
    // Prefix for every analytics event and error key here, e.g. "SocialSharing_gen_code_err".
    val screenName = "SocialSharing"


    // Log screen view once on first composition
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView(screenName)
    }

    val scope = rememberCoroutineScope()
    // Read on every recomposition rather than observed, and null when no user is signed in.
    val currentUser = Firebase.auth.currentUser
    val keyboardController = LocalSoftwareKeyboardController.current



    // These locals reach the content only as current values, with no setters, so nothing inside
    // the content can change them here.
    var shareMessage by remember { mutableStateOf("") }
    var isCopied by remember { mutableStateOf(false) }
    var selectedPlatform by remember { mutableStateOf<String?>(null) }
    var pendingShareText by remember { mutableStateOf<String?>(null) }

    val currentInviteCode by imagePickerViewModel.currentInviteCode.collectAsState()
    // Kept as a MutableState object rather than a delegated var, so the sheet content receives the
    // holder itself and not a one-time value.
    val generatedInviteCode = remember { mutableStateOf<String?>(null) }
    var sharedLink by remember { mutableStateOf<String?>(null) }

    // Handle invite code generation when bottom sheet becomes visible
    LaunchedEffect(bottomSheetState.isVisible, currentInviteCode) {
        if (bottomSheetState.isVisible) {
            // A pre-generated code from the view model wins, so a new one is requested only when
            // none exists yet.
            if (currentInviteCode != null) {
                generatedInviteCode.value = currentInviteCode
                println("DEBUG_SHARING_SHEET: Using pre-generated invite code: $currentInviteCode")
                analyticsViewModel.logEvent("$screenName Using pre-gen code")
            } else {
                try {
                    println("DEBUG_SHARING_SHEET: No pre-generated code, generating new one...")
                    analyticsViewModel.logEvent("$screenName generating new code")
                    val newCode = imagePickerViewModel.generateInviteCode()
                    if (newCode != null) {
                        generatedInviteCode.value = newCode
                        println("DEBUG_SHARING_SHEET: Generated new invite code: $newCode")
                        analyticsViewModel.logEvent("$screenName Generated new code")
                    } else {
                        println("DEBUG_SHARING_SHEET: Failed to generate new invite code")
                        analyticsViewModel.logError(
                            "${screenName}_gen_code_err",
                            Exception("Failed to generate invite code"),
                            mapOf("screen" to screenName, "action" to "generate_invite_code")
                        )
                    }
                } catch (e: Exception) {
                    println("DEBUG_SHARING_SHEET: Error generating new invite code: ${e.message}")
                    analyticsViewModel.logError(
                        "${screenName}_gen_code_err", e,
                        mapOf("screen" to screenName, "action" to "generate_invite_code")
                    )
                }
            }
        }
    }

    // The caller's content is drawn beneath the sheet, which opens and closes according to
    // bottomSheetState.
    ModalBottomSheetLayout(
        sheetContent = {
            SocialMediaSharingBottomSheetContent(
                keyboardController = keyboardController,
                scope = scope,
                currentUser = currentUser,
                service = service,
                repository = repository,
                wmi = wmi,
                historyViewModel = historyViewModel,
                state = bottomSheetState,
                analyticsViewModel = analyticsViewModel,
                onSkipClick = onSkipClick,
                screenName = screenName,
                shareMessage = shareMessage,
                isCopied = isCopied,
                selectedPlatform = selectedPlatform,
                pendingShareText = pendingShareText,
                sharedLink = sharedLink,
                imagePickerViewModel = imagePickerViewModel,
                generatedInviteCode = generatedInviteCode,
            )
        },
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetElevation = 8.dp,
        sheetBackgroundColor = Color(0xFF181818),
        sheetState = bottomSheetState,
        content = content
    )

}
