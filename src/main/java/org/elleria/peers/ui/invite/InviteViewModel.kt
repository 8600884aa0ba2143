/*
 * Drives the invite screen. acceptInvite looks up a typed code through the Firestore service and
 * rejects missing, unknown, expired or self-issued codes. On success it adds the friend, asks the
 * widget manager for a refresh and notifies the inviter. The screen observes four read-only state
 * flows: isLoading brackets each acceptInvite run, while error and successMessage each hold one
 * text for display. acceptInvite sets error but never clears it, and checkWidgetStatus and
 * addWidget pass straight through to WidgetUtil.
 */
package org.elleria.peers.ui.invite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseUser
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.firebase.messaging.NotificationService
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.widgets.WidgetManagerInterface

class InviteViewModel(
    private val firestoreService: FirebaseFirestoreService,
    private val notificationService: NotificationService
) : ViewModel() {
    
    /**
     * The mutable flows stay private, and the public properties expose them read-only, so only
     * this view model can change screen state.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()
    
    private val _isWidgetAdded = MutableStateFlow(false)
    val isWidgetAdded: StateFlow<Boolean> = _isWidgetAdded.asStateFlow()
    
    // Currently signed-in user
    val currentUser: FirebaseUser? = Firebase.auth.currentUser
    
    /**
     * Accept an invite code and add the user as a friend
     */
    fun acceptInvite(inviteCode: String, userName:String, widgetManager: WidgetManagerInterface) {
        // Each call starts its own coroutine in viewModelScope, so the work is cancelled together
        // with the view model.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // currentUser is read once, when the view model is built, so a sign-in after
                // construction is not seen here and still gives the not-authenticated error.
                val currentUserId = currentUser?.uid
                if (currentUserId == null) {
                    _error.value = "User not authenticated. Please log in again."
                    // return@launch leaves the coroutine, but the finally block below still runs,
                    // so isLoading is reset on this and every other early exit.
                    return@launch
                }
                
                println("DEBUG_INVITE_PROCESS: Processing invite code: $inviteCode for user: $currentUserId")
                
                // Get the invite details from Firestore
                val inviteResult = firestoreService.getInviteCodeDetails(inviteCode)
                
                if (inviteResult.isFailure) {
                    println("DEBUG_INVITE_PROCESS: Failed to get invite details: ${inviteResult.exceptionOrNull()?.message}")
                    // The exception message is matched by substring, checked in order. A message
                    // containing both "not found" and "expired" maps to the invalid-code text. Any
                    // other message, or a failure without a message, gets the generic text.
                    _error.value = when {
                        inviteResult.exceptionOrNull()?.message?.contains("not found") == true -> 
                            "Invalid invite code. Please check and try again."
                        inviteResult.exceptionOrNull()?.message?.contains("expired") == true -> 
                            "This invite code has expired."
                        else -> "Failed to process invite code. Please try again."
                    }
                    return@launch
                }
                
                val inviteDetails = inviteResult.getOrNull()
                // A successful Result can still carry null, and that case is reported the same way
                // as an unknown code.
                if (inviteDetails == null) {
                    println("DEBUG_INVITE_PROCESS: Invite details are null")
                    _error.value = "Invalid invite code. Please check and try again."
                    return@launch
                }
                
                println("DEBUG_INVITE_PROCESS: Invite details - inviterUserId: ${inviteDetails.userId}, postId: ${inviteDetails.postId}")
                
                // Check if user is trying to add themselves
                if (inviteDetails.userId == currentUserId) {
                    // The inviter id is compared with the current uid before processInvite is
                    // called, so redeeming one's own code stops before any processing starts.
                    _error.value = "You cannot add yourself as a friend."
                    return@launch
                }
                
                // Process the invite
                val processResult = firestoreService.processInvite(inviteDetails)
                
                // processInvite reports only true or false, so a false result gets one generic
                // message. An exception it throws goes to the outer catch instead.
                if (processResult) {
                    println("DEBUG_INVITE_PROCESS: Invite processed successfully")
                    _successMessage.value = "Friend added successfully! You can now see their posts."
                    
                    // Refresh widget immediately
                    try {
                        println("DEBUG_INVITE_PROCESS: Triggering widget refresh after new friend added")
                        // The widget refresh and the notification each sit in their own try, so a
                        // failure in either is only logged and does not replace the success
                        // message already set.
                        widgetManager.scheduleImmediateWidgetRefresh()
                        println("DEBUG_INVITE_PROCESS: Widget refresh scheduled successfully")
                    } catch (e: Exception) {
                        println("DEBUG_INVITE_PROCESS: Error triggering widget refresh: ${e.message}")
                    }
                    // Send invite-accepted notification
                    try{
                        val notificationResult = notificationService.sendInviteAcceptedNotification(
                            inviteDetails.userId,
                            "$userName has accepted your invite",
                            "Your Peer group is growing!"
                        )
                        // The notification Result is checked both ways: a success is logged, and a
                        // failure's exception message is logged. Neither outcome changes any state
                        // flow.
                        if(notificationResult.isSuccess){
                            println("Notification Sent")
                        }
                        notificationResult.exceptionOrNull()?.let{
                            error ->
                            println("Failed to send notifications: ${error.message}")
                        }
                    }catch (e:Exception){
                        println("Error sending notifications: ${e.message}")
                    }

                    // This pause runs before finally, so isLoading stays true, and the spinner
                    // stays visible, for 2 s after the success message is set.
                    delay(2000)
                } else {
                    println("DEBUG_INVITE_PROCESS: Failed to process invite")
                    _error.value = "Failed to add friend. Please try again."
                }
                
            } catch (e: Exception) {
                println("DEBUG_INVITE_PROCESS: Exception processing invite code: ${e.message}")
                // Any exception from the lookup or the processing is shown as a connection
                // problem, whatever its real cause.
                _error.value = "Network error. Please check your connection and try again."
            } finally {
                // This runs after success, failure, early return, exception and cancellation
                // alike, so the loading flag is cleared whenever the coroutine ends.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Check if widget is already added to home screen
     */
    fun checkWidgetStatus() {
        // Only the state at call time is stored. The flow does not update by itself, so this must
        // be called again to reflect a widget added later.
        _isWidgetAdded.value = WidgetUtil.isWidgetOnHomeScreen()
        println("DEBUG_INVITE: Checked widget status: ${_isWidgetAdded.value}")
    }
    
    /**
     * Navigate to widget addition screen
     */
    fun addWidget() {
        println("DEBUG_INVITE: Navigating to add widget")
        WidgetUtil.navigateToAddWidget()
    }
    
    /**
     * Clear error message
     */
    fun clearError() {
        println("DEBUG_INVITE: Clearing error")
        // Setting null here is the only way an error shown by acceptInvite goes away.
        _error.value = null
    }
}
