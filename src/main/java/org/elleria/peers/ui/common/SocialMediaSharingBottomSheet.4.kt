package org.elleria.peers.ui.common

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseUser
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SocialMediaPostSharingBottomSheet(
    bottomSheetState: ModalBottomSheetState
) {
    // Bound to this composition; leaving it cancels any invite still being processed.
    val scope = rememberCoroutineScope()
    val firestoreService: FirebaseFirestoreService = koinInject()
    val widgetPreferencesRepository: WidgetPreferencesRepository = koinInject()
    val wmi: WidgetManagerInterface = koinInject()
    val historyViewModel: HistoryViewModel = koinViewModel()

    var inviteCode by remember { mutableStateOf("") }
    var isProcessingInvite by remember { mutableStateOf(false) }
    var inviteErrorMessage by remember { mutableStateOf<String?>(null) }
    var inviteSuccessMessage by remember { mutableStateOf<String?>(null) }
    var widgetUpdateMessage by remember { mutableStateOf<String?>(null) }

    // Read on every recomposition, so processInviteCode sees the signed-in user as of the last
    // composition, not at the moment the code is submitted.
    val currentUser: FirebaseUser? = Firebase.auth.currentUser

    // Validates an entered invite code, adds the inviter as a friend and to the widget
    // preferences, then refreshes the widget and closes the sheet.
    fun processInviteCode(inputCode: String) {
        scope.launch {
            // Earlier messages are cleared so that only the outcome of this attempt is shown.
            isProcessingInvite = true
            inviteErrorMessage = null
            inviteSuccessMessage = null

            try {
                val userId = currentUser?.uid
                if (userId == null) {
                    inviteErrorMessage = "User not authenticated. Please log in again."
                    isProcessingInvite = false
                    return@launch
                }

                println("DEBUG_SHARING_INVITE_PROCESS: Processing invite code: $inputCode for user: $userId")
                val inviteResult = firestoreService.getInviteCodeDetails(inputCode)

                // A successful lookup that yields no invite is reported as an invalid code, the
                // same as a "not found" failure.
                if (inviteResult.isSuccess) {
                    val invite = inviteResult.getOrNull()
                    if (invite != null) {
                        val inviterUserId = invite.userId
                        println("DEBUG_SHARING_INVITE_PROCESS: Invite details - inviterUserId: $inviterUserId, postId: $invite.postId")
                        // Checked before processInvite so that a user's own code never reaches the
                        // friend-adding write.
                        if (inviterUserId == userId) {
                            inviteErrorMessage = "You cannot add yourself as a friend."
                            isProcessingInvite = false
                            return@launch
                        }

                        val processSuccess = firestoreService.processInvite(invite)
                        if (processSuccess) {
                            println("DEBUG_SHARING_INVITE_PROCESS: Invite processed successfully")
                            inviteSuccessMessage = "Friend added successfully! You can now see their posts."
                            // Widget preference errors are caught here so they do not reach the
                            // outer catch and replace the success message with the network error
                            // text; the friend is already added by this point.
                            try {
                                println("DEBUG_INVITE_PROCESS: Adding inviter $inviterUserId to widget preferences...")
                                val addedToWidget = widgetPreferencesRepository.addConnectionToSelected(inviterUserId)

                                if (addedToWidget) {
                                    println("DEBUG_INVITE_PROCESS: \u2705 Successfully added to widget preferences")
                                    widgetUpdateMessage = "Added to widget preferences \u2713"
                                } else {
                                    println("DEBUG_INVITE_PROCESS: \u26A0\uFE0F Friend already in widget preferences or failed to add")
                                    widgetUpdateMessage = "Friend already in widget or failed to add to widget"
                                }
                            } catch (e: Exception) {
                                println("DEBUG_INVITE_PROCESS: \u274C Failed to add to widget preferences: ${e.message}")
                                e.printStackTrace()
                                widgetUpdateMessage = "Failed to add to widget: ${e.message}"
                            }

                            // Runs whether or not the preference add succeeded, returned false or
                            // threw.
                            try {
                                println("DEBUG_SHARING_INVITE_PROCESS: Triggering widget refresh after new friend added")
                                wmi.scheduleImmediateWidgetRefresh()
                                println("DEBUG_SHARING_INVITE_PROCESS: Widget refresh scheduled successfully")
                            } catch (e: Exception) {
                                println("DEBUG_SHARING_INVITE_PROCESS: Error triggering widget refresh: ${e.message}")
                            }

                            // This call is outside the inner try blocks, so an exception here goes
                            // to the outer catch and shows the network error message after the
                            // invite was already processed.
                            historyViewModel.sendInviteAcceptedNotification(inviterUserId)
                            // The success message stays visible for 3 seconds. After the sheet
                            // hides, the message and code are cleared, so the sheet opens empty
                            // next time.
                            delay(3000) // Show success message for 3 seconds
                            bottomSheetState.hide()
                            inviteSuccessMessage = null
                            inviteCode = ""
                        } else {
                            println("DEBUG_SHARING_INVITE_PROCESS: Failed to process invite")
                            inviteErrorMessage = "Failed to add friend. Please try again."
                        }
                    } else {
                        println("DEBUG_SHARING_INVITE_PROCESS: Invite details are null")
                        inviteErrorMessage = "Invalid invite code. Please check and try again."
                    }
                } else {
                    val error = inviteResult.exceptionOrNull()
                    println("DEBUG_SHARING_INVITE_PROCESS: Failed to get invite details: ${error?.message}")
                    // Matched on message substrings; a message containing both "not found" and
                    // "expired" gets the invalid-code text because that check comes first.
                    val errorMessage = when {
                        error?.message?.contains("not found") == true -> "Invalid invite code. Please check and try again."
                        error?.message?.contains("expired") == true -> "This invite code has expired."
                        else -> "Failed to process invite code. Please try again."
                    }
                    inviteErrorMessage = errorMessage
                }
            } catch (e: Exception) {
                println("DEBUG_SHARING_INVITE_PROCESS: Exception processing invite code: ${e.message}")
                inviteErrorMessage = "Network error. Please check your connection and try again."
            } finally {
                // Runs on every path, including the early returns and caught exceptions, so the
                // processing flag never stays set.
                isProcessingInvite = false
            }
        }
    }
}
