/*
 * Collects a user flow into the view model's _username, setting a display name on each emission
 * and "A Peer" when the user is null.
 */
package org.elleria.peers.ui.imagePicker

import kotlinx.coroutines.flow.FlowCollector
import org.elleria.peers.models.FirestoreUser

internal class UsernameCollector(
    private val viewModel: ImagePickerViewModel
) : FlowCollector<FirestoreUser?> {
    override suspend fun emit(value: FirestoreUser?) {
        // With no @ in the email, substringBefore keeps the whole email as the name.
        if (value != null) {
            // Priority: userName -> email (prefix) -> "A Peer"
            val name = value.userName.takeIf { it.isNotBlank() }
                ?: value.email.takeIf { it.isNotBlank() }?.substringBefore("@")
                ?: "A Peer"

            viewModel._username.value = name
            println("DEBUG_INVITE: Initialized userId in init: ${viewModel._username.value}")
        } else {
            viewModel._username.value = "A Peer"
        }
    }
}
