/*
 * Wraps the current invite code in an invite message and passes it to the view model's WhatsApp
 * share call, or only logs when no code exists. Exceptions are caught and printed, so failures
 * stay silent for the caller.
 */
package org.elleria.peers.ui.common

import androidx.compose.runtime.MutableState
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel

/**
 * Shares the invite message with the generated invite code to WhatsApp
 */
internal suspend fun shareSocialMediaToWhatsApp(
    imagePickerViewModel: ImagePickerViewModel,
    generatedInviteCode: MutableState<String?>
) {
    try {
        println("DEBUG_WHATSAPP: WhatsApp clicked with invite code: ${generatedInviteCode.value}")
        val inviteCode = generatedInviteCode.value
        
        // Only null stops the share; "" would still go out as "Invite code : .".
        if (inviteCode != null) {
            val message = """
                                                Invite code : ${generatedInviteCode.value}.
                                                
                                                I want to add you on my Home Screen with Peers!
                                            """.trimIndent() + "\n\nhttps://links.example/app"
            imagePickerViewModel.shareToWhatsApp(message)
            
            println("DEBUG_WHATSAPP: Shared to WhatsApp with invite code: ${generatedInviteCode.value}")
        } else {
            println("DEBUG_WHATSAPP: No invite code available")
        }
    } catch (e: Exception) {
        // Anything thrown by the share call ends here and is logged, not rethrown.
        println("DEBUG_WHATSAPP: Error during WhatsApp sharing: ${e.message}")
    }
}
