package org.elleria.peers.ui.common

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.gitlive.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

/**
 * Bottom sheet for entering a friend's invite code. Form state lives here and is updated from
 * processInviteCode.
 */
@OptIn(ExperimentalMaterialApi::class)
@ExperimentalMaterialApi
@Composable
fun SocialMediaSharingBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    currentUser: FirebaseUser?,
    firestoreService: FirebaseFirestoreService,
    widgetManager: WidgetManagerInterface,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    historyViewModel: HistoryViewModel,
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
) {
    // ******************************************************** VARIABLES *****************************************************************
    val scope: CoroutineScope = rememberCoroutineScope()

    // State for invite form
    var inviteCode by remember { mutableStateOf("") }
    // These four values are remembered across recompositions. They reset only when the sheet
    // leaves composition or the code resets them.
    var isProcessingInvite by remember { mutableStateOf(false) }
    var inviteErrorMessage by remember { mutableStateOf<String?>(null) }
    var inviteSuccessMessage by remember { mutableStateOf<String?>(null) }
    var widgetUpdateMessage by remember { mutableStateOf<String?>(null) }
    
    // ******************************************************** FUNCTIONS *****************************************************************
    fun processInviteCode(inputCode: String) {
        // Runs in the composition's scope, so leaving composition cancels the whole flow,
        // including the delay and hide below.
        scope.launch {
            // Clears messages from the previous attempt so a stale error or success never shows
            // beside the new result.
            isProcessingInvite = true
            inviteErrorMessage = null
            inviteSuccessMessage = null
            
            try {
                // Without a signed-in user nothing is fetched. The finally block still clears the
                // processing flag on this early return.
                val currentUserId = currentUser?.uid ?: run {
                    inviteErrorMessage = "User not authenticated. Please log in again."
                    isProcessingInvite = false
                    return@launch
                }

                println("DEBUG_SHARING_INVITE_PROCESS: Processing invite code: $inputCode for user: $currentUserId")
                
                val inviteDetailsResult = firestoreService.getInviteCodeDetails(inputCode)
                
                if (inviteDetailsResult.isSuccess) {
                    val invite = inviteDetailsResult.getOrNull()
                    if (invite != null) {
                        val inviterUserId = invite.userId
                        println("DEBUG_SHARING_INVITE_PROCESS: Invite details - inviterUserId: $inviterUserId, postId: $invite.postId")
                        
                        // Self-invites are rejected before processInvite is called, so nothing is
                        // written for them.
                        if (inviterUserId == currentUserId) {
                            inviteErrorMessage = "You cannot add yourself as a friend."
                            isProcessingInvite = false
                            return@launch
                        }
                        
                        // Process the invite code
                        val processResult = firestoreService.processInvite(invite)
                        
                        if (processResult) {
                            println("DEBUG_SHARING_INVITE_PROCESS: Invite processed successfully")
                            inviteSuccessMessage = "Friend added successfully! You can now see their posts."

                            // Automatically add the inviter to widget preferences as connection to monitor
                            try {
                                println("DEBUG_INVITE_PROCESS: Adding inviter $inviterUserId to widget preferences...")
                                // A false result covers both an already-selected connection and a
                                // failed add, and the message says so.
                                val addedToWidget = widgetPreferencesRepository.addConnectionToSelected(inviterUserId)
                                if (addedToWidget) {
                                    println("DEBUG_INVITE_PROCESS: ✅ Successfully added to widget preferences")
                                    widgetUpdateMessage = "Added to widget preferences ✓"
                                } else {
                                    println("DEBUG_INVITE_PROCESS: ⚠️ Friend already in widget preferences or failed to add")
                                    widgetUpdateMessage = "Friend already in widget or failed to add to widget"
                                }
                            } catch (e: Exception) {
                                println("DEBUG_INVITE_PROCESS: ❌ Failed to add to widget preferences: ${e.message}")
                                e.printStackTrace()
                                widgetUpdateMessage = "Failed to add to widget: ${e.message}"
                            }

                            // Trigger widget refresh after new friend added
                            try {
                                println("DEBUG_SHARING_INVITE_PROCESS: Triggering widget refresh after new friend added")
                                widgetManager.scheduleImmediateWidgetRefresh()
                                println("DEBUG_SHARING_INVITE_PROCESS: Widget refresh scheduled successfully")
                            } catch (e: Exception) {
                                println("DEBUG_SHARING_INVITE_PROCESS: Error triggering widget refresh: ${e.message}")
                            }
                            
                            // Send notification to inviter
                            historyViewModel.sendInviteAcceptedNotification(inviterUserId)
                            
                            // Wait a bit to show success message, then close
                            kotlinx.coroutines.delay(3000)
                            bottomSheetState.hide()
                            // Cleared only after hide, so the sheet reopens with an empty form.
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
                    val error = inviteDetailsResult.exceptionOrNull()
                    println("DEBUG_SHARING_INVITE_PROCESS: Failed to get invite details: ${error?.message}")

                    // Matched by substring in this order. A message containing both "not found"
                    // and "expired" is shown as an invalid code.
                    inviteErrorMessage = when {
                        error?.message?.contains("not found") == true -> "Invalid invite code. Please check and try again."
                        error?.message?.contains("expired") == true -> "This invite code has expired."
                        else -> "Failed to process invite code. Please try again."
                    }
                }
            } catch (e: Exception) {
                println("DEBUG_SHARING_INVITE_PROCESS: Exception processing invite code: ${e.message}")
                inviteErrorMessage = "Network error. Please check your connection and try again."
                logError(analyticsViewModel, "${screenName}_process_err", e, mapOf("screen" to screenName, "action" to "process_invite_code"))
            } finally {
                // Runs on every exit, including the early returns, so the form never stays stuck
                // in the processing state.
                isProcessingInvite = false
            }
        }
    }

}
