/*
 * Shows a Dismiss button that hides the error snackbar and clears its message through two states
 * owned by the caller.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun ErrorDismissButton(
    showErrorSnackbarState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
) {
    // Remembered with no keys, so the lambda keeps the state objects seen on first composition.
    val onDismiss: () -> Unit = remember {
        {
            showErrorSnackbarState.value = false
            errorMessageState.value = null
        }
    }
    TextButton(onClick = onDismiss) { Text("Dismiss") }
}
