/*
 * Runs the flow for accepting a six-character friend invite code. It shows a dialog, waits briefly
 * once six characters are entered, then looks the code up in Firestore, refuses the user's own
 * code, processes the invite, adds the inviter to the widget selection, refreshes widgets,
 * notifies the inviter, shows success and dismisses. The popup's four state holders are created in
 * the composable and shared with its content and with processInviteCode, which writes them back
 * through setter lambdas. The MutableState overload adapts those holders to the lambda-based core.
 * The bottom-sheet overload repeats the steps with its own messages and closes its sheet. Each
 * form launches its work on the caller's scope and clears the processing flag when it finishes.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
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
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.keyboard
import peers.composeapp.generated.resources.tick

/**
 * Builds the dialog and starts processing the code once it is complete; dependencies default to
 * Koin lookups so callers normally pass only onDismiss.
 */
@Composable
fun FriendCodePopup(
    onDismiss: () -> Unit,
    preferencesRepository: PreferencesRepository = koinInject(),
    firestoreService: FirebaseFirestoreService = koinInject(),
    widgetPreferencesRepository: WidgetPreferencesRepository = koinInject(),
    widgetManager: WidgetManagerInterface = koinInject(),
    historyViewModel: HistoryViewModel = koinViewModel(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    // Processing is launched into this composition-bound scope, so leaving the composition cancels
    // in-flight work, including the wait before onDismiss.
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Read again on every recomposition; a null user makes processing stop with "User not
    // authenticated".
    val currentUser = Firebase.auth.currentUser

    // Simple state management
    val friendCodeState = remember { mutableStateOf("") }
    // The holders are remembered once and passed as holders, not values, so writes made inside the
    // content reach the icon and the effect here; the delegated vars below read and write the same
    // holders.
    val isProcessingState = remember { mutableStateOf(false) }
    val showSuccessState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var friendCode by friendCodeState
    var isProcessing by isProcessingState
    var showSuccess by showSuccessState
    var errorMessage by errorMessageState

    // Status icon shown in the dialog: spinner, keyboard or tick
    val iconContent: @Composable () -> Unit = {
        when {
            // Branch order matters: the spinner wins over the tick whenever processing is true,
            // and the tick appears as soon as the length is exactly 6, before the code has been
            // checked.
            isProcessing -> {
                // Show loading spinner while processing
                CircularProgressIndicator(
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    color = primaryGreen,
                    strokeWidth = 2.dp
                )
            }

            showSuccess || friendCode.length == 6 -> {
                // Show green tick on success or when code is complete
                Icon(
                    painter = painterResource(Res.drawable.tick),
                    contentDescription = "Success",
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    tint = primaryGreen
                )
            }

            else -> {
                // Show keyboard icon by default
                Icon(
                    painter = painterResource(Res.drawable.keyboard),
                    contentDescription = "Keyboard",
                    modifier = Modifier.size(LocalAppDimens.current.size25),
                    tint = primaryGreen
                )
            }
        }
    }

    // Main dialog
    Dialog(
        onDismissRequest = {
            analyticsViewModel.logEvent("FriendPopup dismissed")
            onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        // Receives the same scope and dependencies as the effect below, plus the raw state
        // holders, so both paths share one set of flags.
        FriendCodePopupContent(
            analyticsViewModel = analyticsViewModel,
            keyboardController = keyboardController,
            coroutineScope = coroutineScope,
            preferencesRepository = preferencesRepository,
            onDismiss = onDismiss,
            currentUser = currentUser,
            firestoreService = firestoreService,
            widgetPreferencesRepository = widgetPreferencesRepository,
            widgetManager = widgetManager,
            historyViewModel = historyViewModel,
            iconContent = iconContent,
            friendCode = friendCodeState,
            isProcessing = isProcessingState,
            errorMessage = errorMessageState,
            showSuccess = showSuccessState
        )
    }

    // Process the code once all six characters are entered
    LaunchedEffect(friendCode) {
        // The effect restarts on every change of friendCode, and a restart cancels the pending
        // delay. For example, typing a sixth character and deleting it within 0.5 s triggers no
        // lookup. The guards skip a new run while one is in progress or after success.
        if (friendCode.length == 6 && !isProcessing && !showSuccess) {
            // Short delay before processing
            delay(500)
            // The work is launched into coroutineScope, not the effect's scope, so later edits to
            // the code do not cancel a started lookup. inputCode fixes the code at this moment,
            // while currentFriendCode reads the live value for analytics.
            processInviteCode(
                coroutineScope = coroutineScope,
                currentUser = currentUser,
                analyticsViewModel = analyticsViewModel,
                firestoreService = firestoreService,
                widgetPreferencesRepository = widgetPreferencesRepository,
                widgetManager = widgetManager,
                historyViewModel = historyViewModel,
                onDismiss = onDismiss,
                isProcessing = { isProcessing = it },
                setError = { errorMessage = it },
                setShowSuccess = { showSuccess = it },
                clearError = { errorMessage = null },
                currentFriendCode = { friendCode },
                inputCode = friendCode
            )
        }
    }
}

/**
 * Core invite handler. State is written through lambdas so that each caller decides where it
 * lives. The call returns at once, and all steps run in the launched coroutine.
 */
internal fun processInviteCode(
    coroutineScope: CoroutineScope,
    currentUser: FirebaseUser?,
    analyticsViewModel: AnalyticsViewModel,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    onDismiss: () -> Unit,
    isProcessing: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setShowSuccess: (Boolean) -> Unit,
    clearError: () -> Unit,
    currentFriendCode: () -> String,
    inputCode: String
) {
    coroutineScope.launch {
        // Sets the flag and clears the old error before the first suspension, so the UI changes
        // before any network call.
        isProcessing(true)
        clearError()

        try {
            // Returning here still runs the finally block, so the processing flag is reset.
            val currentUserId = currentUser?.uid ?: run {
                setError("User not authenticated")
                return@launch
            }

            println("DEBUG_FRIEND_POPUP: Processing invite code: $inputCode for user: $currentUserId")
            analyticsViewModel.logEvent("FriendPopup processing code")

            // The lookup has three outcomes: a failed Result, a successful Result with null, and a
            // successful Result with an invite. Each is handled below.
            val inviteResult = firestoreService.getInviteCodeDetails(inputCode)

            if (inviteResult.isSuccess) {
                val enhancedInviteCode = inviteResult.getOrNull()
                if (enhancedInviteCode != null) {
                    // Prevent self-adding
                    if (enhancedInviteCode.userId == currentUserId) {
                        setError("You cannot add yourself")
                        return@launch
                    }

                    // Process invite
                    val processResult = firestoreService.processInvite(enhancedInviteCode)

                    // processInvite reports its outcome as a Boolean; false gives a "Failed to add
                    // friend" error rather than an exception.
                    if (processResult) {
                        println("DEBUG_FRIEND_POPUP: Invite processed successfully")
                        analyticsViewModel.logEvent("FriendPopup code success")

                        // Add to widget
                        try {
                            // The Boolean result is ignored here, and exceptions are only printed,
                            // so a widget failure never blocks the success path.
                            widgetPreferencesRepository.addConnectionToSelected(enhancedInviteCode.userId)
                            println("DEBUG_FRIEND_POPUP: Added to widget preferences")
                        } catch (e: Exception) {
                            println("DEBUG_FRIEND_POPUP: Failed to add to widget: ${e.message}")
                        }

                        // Trigger widget refresh
                        try {
                            // Caught like the widget update, so a refresh failure does not turn a
                            // completed invite into an error.
                            widgetManager.scheduleImmediateWidgetRefresh()
                            println("DEBUG_FRIEND_POPUP: Widget refresh triggered")
                        } catch (e: Exception) {
                            println("DEBUG_FRIEND_POPUP: Widget refresh failed: ${e.message}")
                        }

                        // Send notification to the inviter
                        historyViewModel.sendInviteAcceptedNotification(enhancedInviteCode.userId)

                        // Show success and dismiss
                        setShowSuccess(true)
                        analyticsViewModel.logEvent("FriendPopup friend added")

                        // Wait before closing
                        kotlinx.coroutines.delay(2000)
                        // The finally block runs only after onDismiss returns, so the processing
                        // flag stays true through the 2-second wait.
                        onDismiss()
                    } else {
                        // currentFriendCode is read when the event is logged, so it can differ
                        // from inputCode if the user edited the field meanwhile.
                        setError("Failed to add friend")
                        logError(
                            analyticsViewModel = analyticsViewModel,
                            eventName = "friend_add_failed",
                            error = Exception("Failed to add friend"),
                            additionalParams = mapOf(
                                "screen" to "FriendPopup",
                                "code_length" to currentFriendCode().length.toString(),
                                "is_valid_format" to (currentFriendCode().length == 6).toString()
                            )
                        )
                    }
                } else {
                    // A successful lookup with no invite shows the same message as a missing code
                    // but logs a different event name.
                    setError("Invalid invite code")
                    logError(
                        analyticsViewModel = analyticsViewModel,
                        eventName = "friend_invalid_code",
                        error = Exception("Invalid invite code format"),
                        additionalParams = mapOf(
                            "screen" to "FriendPopup",
                            "code_length" to currentFriendCode().length.toString()
                        )
                    )
                }
            } else {
                // Reached when the lookup Result is a failure; its exception is not inspected
                // here.
                setError("Invalid invite code")
                logError(
                    analyticsViewModel = analyticsViewModel,
                    eventName = "friend_code_not_found",
                    error = Exception("Invite code not found in database"),
                    additionalParams = mapOf("screen" to "FriendPopup")
                )
            }

        } catch (e: CancellationException) {
            // Rethrown before the general catch because CancellationException is itself an
            // Exception; otherwise a cancelled scope would be reported as a network error.
            throw e
        } catch (e: Exception) {
            // Any other exception is reported to the user as "Network error", including ones
            // thrown by processInvite or by the notification call.
            println("DEBUG_FRIEND_POPUP: Exception: ${e.message}")
            setError("Network error")
            logError(
                analyticsViewModel = analyticsViewModel,
                eventName = "friend_network_error",
                error = e,
                additionalParams = mapOf(
                    "screen" to "FriendPopup",
                    "action" to "add_friend"
                )
            )
        } finally {
            // Runs on every exit, including early returns and cancellation, so the flag is never
            // left true.
            isProcessing(false)
        }
    }
}

/**
 * The form FriendCodePopupContent calls, with the popup's state holders.
 */
internal fun processInviteCode(
    coroutineScope: CoroutineScope,
    currentUser: FirebaseUser?,
    analyticsViewModel: AnalyticsViewModel,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    onDismiss: () -> Unit,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showSuccess: MutableState<Boolean>,
    friendCode: MutableState<String>,
    codeToUse: String
) = processInviteCode(
    coroutineScope = coroutineScope,
    currentUser = currentUser,
    analyticsViewModel = analyticsViewModel,
    firestoreService = firestoreService,
    widgetPreferencesRepository = widgetPreferencesRepository,
    widgetManager = widgetManager,
    historyViewModel = historyViewModel,
    onDismiss = onDismiss,
    isProcessing = { isProcessing.value = it },
    setError = { errorMessage.value = it },
    setShowSuccess = { showSuccess.value = it },
    clearError = { errorMessage.value = null },
    currentFriendCode = { friendCode.value },
    inputCode = codeToUse
)

/**
 * The sharing sheets' form: the same steps with the sheet's messages; after success the sheet
 * closes and its form empties. A caller that passes no analyticsViewModel gets no error event.
 */
internal fun processInviteCode(
    coroutineScope: CoroutineScope,
    currentUser: FirebaseUser?,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    bottomSheetState: ModalBottomSheetState,
    isProcessingInvite: MutableState<Boolean>,
    inviteErrorMessage: MutableState<String?>,
    inviteSuccessMessage: MutableState<String?>,
    widgetUpdateMessage: MutableState<String?>,
    inviteCode: MutableState<String>,
    inviteValue: String,
    analyticsViewModel: AnalyticsViewModel? = null,
    screenName: String = "PostSharing",
) {
    // Same sequence as the core form, but this form writes the sheet's holders directly and adds a
    // success message and a widget status message.
    coroutineScope.launch {
        // All messages are reset before the first suspension, so results from an earlier attempt
        // disappear when a new one starts.
        isProcessingInvite.value = true
        inviteErrorMessage.value = null
        inviteSuccessMessage.value = null
        widgetUpdateMessage.value = null
        
        try {
            // The flag is reset here and again in finally, so it ends up false either way.
            val currentUserId = currentUser?.uid ?: run {
                inviteErrorMessage.value = "User not authenticated. Please log in again."
                isProcessingInvite.value = false
                return@launch
            }

            println("DEBUG_SHARING_INVITE_PROCESS: Processing invite code: $inviteValue for user: $currentUserId")
            
            // inviteValue is the code passed in; the inviteCode holder is only cleared after
            // success.
            val inviteDetailsResult = firestoreService.getInviteCodeDetails(inviteValue)
            
            if (inviteDetailsResult.isSuccess) {
                val invite = inviteDetailsResult.getOrNull()
                if (invite != null) {
                    val inviterUserId = invite.userId
                    println("DEBUG_SHARING_INVITE_PROCESS: Invite details - inviterUserId: $inviterUserId, postId: ${invite.postId}")
                    
                    // The self-add check happens before processInvite, so the user's own code
                    // changes nothing in Firestore.
                    if (inviterUserId == currentUserId) {
                        inviteErrorMessage.value = "You cannot add yourself as a friend."
                        isProcessingInvite.value = false
                        return@launch
                    }
                    
                    // Process the invite code
                    val processResult = firestoreService.processInvite(invite)
                    
                    if (processResult) {
                        println("DEBUG_SHARING_INVITE_PROCESS: Invite processed successfully")
                        // The success message is set before the widget steps, so it shows even if
                        // those steps fail.
                        inviteSuccessMessage.value = "Friend added successfully! You can now see their posts."

                        // Automatically add the inviter to widget preferences as connection to monitor
                        try {
                            println("DEBUG_INVITE_PROCESS: Adding inviter $inviterUserId to widget preferences...")
                            // Unlike the core form, this form uses the Boolean result; false
                            // covers both an inviter already selected and a failed add, as the
                            // message says.
                            val addedToWidget = widgetPreferencesRepository.addConnectionToSelected(inviterUserId)
                            if (addedToWidget) {
                                println("DEBUG_INVITE_PROCESS: ✅ Successfully added to widget preferences")
                                widgetUpdateMessage.value = "Added to widget preferences ✓"
                            } else {
                                println("DEBUG_INVITE_PROCESS: ⚠️ Friend already in widget preferences or failed to add")
                                widgetUpdateMessage.value = "Friend already in widget or failed to add to widget"
                            }
                        } catch (e: Exception) {
                            println("DEBUG_INVITE_PROCESS: ❌ Failed to add to widget preferences: ${e.message}")
                            e.printStackTrace()
                            // The exception text is shown to the user in the widget status line
                            // rather than in the error message.
                            widgetUpdateMessage.value = "Failed to add to widget: ${e.message}"
                        }

                        // Trigger widget refresh after new friend added
                        try {
                            println("DEBUG_SHARING_INVITE_PROCESS: Triggering widget refresh after new friend added")
                            // Refresh errors are only printed; no message is set for them.
                            widgetManager.scheduleImmediateWidgetRefresh()
                            println("DEBUG_SHARING_INVITE_PROCESS: Widget refresh scheduled successfully")
                        } catch (e: Exception) {
                            println("DEBUG_SHARING_INVITE_PROCESS: Error triggering widget refresh: ${e.message}")
                        }
                        
                        // Send notification to inviter
                        historyViewModel.sendInviteAcceptedNotification(inviterUserId)
                        
                        // Wait a bit to show success message, then close
                        kotlinx.coroutines.delay(3000)
                        // The sheet stays open for 3 seconds, during which isProcessingInvite is
                        // still true because finally has not run yet.
                        try {
                            // hide suspends while the sheet animates; a cancellation here still
                            // reaches the finally clean-up below and then propagates.
                            bottomSheetState.hide()
                        } finally {
                            // Cleared after hide, also an interrupted one, so the sheet reopens
                            // with an empty form.
                            inviteSuccessMessage.value = null
                            inviteCode.value = ""
                        }
                    } else {
                        println("DEBUG_SHARING_INVITE_PROCESS: Failed to process invite")
                        // In this branch the inviteCode holder keeps its value, so the user can
                        // retry without retyping.
                        inviteErrorMessage.value = "Failed to add friend. Please try again."
                    }
                } else {
                    println("DEBUG_SHARING_INVITE_PROCESS: Invite details are null")
                    // A successful lookup with no invite gets the same text as a not-found error.
                    inviteErrorMessage.value = "Invalid invite code. Please check and try again."
                }
            } else {
                // The exception may be null; the safe calls below then fall through to the generic
                // message.
                val error = inviteDetailsResult.exceptionOrNull()
                println("DEBUG_SHARING_INVITE_PROCESS: Failed to get invite details: ${error?.message}")

                // Matches on the message text in order. A message containing "not found" gives the
                // invalid-code text even if it also contains "expired", a message with only
                // "expired" gives the expiry text, and anything else gives the generic retry text.
                inviteErrorMessage.value = when {
                    error?.message?.contains("not found") == true -> "Invalid invite code. Please check and try again."
                    error?.message?.contains("expired") == true -> "This invite code has expired."
                    else -> "Failed to process invite code. Please try again."
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example while the sheet is hiding, is not
            // shown as a network error.
            throw e
        } catch (e: Exception) {
            println("DEBUG_SHARING_INVITE_PROCESS: Exception processing invite code: ${e.message}")
            inviteErrorMessage.value = "Network error. Please check your connection and try again."
            // Only this catch-all path logs, and only when an analyticsViewModel was passed. The
            // event name is built from screenName; with the default it is
            // "PostSharing_process_err".
            if (analyticsViewModel != null) logError(analyticsViewModel, "${screenName}_process_err", e, mapOf("screen" to screenName, "action" to "process_invite_code"))
        } finally {
            // Runs on every exit, including the early returns above and cancellation.
            isProcessingInvite.value = false
        }
    }
}
