/*
 * Draws the snackbar's dismiss button, which on tap hides the snackbar and clears the stored error
 * message together.
 */
package org.elleria.peers.ui.chat

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatHistoryErrorAction(
  showErrorSnackbar: MutableState<Boolean>,
  errorMessage: MutableState<String?>,
) {
  TextButton(
    onClick = {
      showErrorSnackbar.value = false
      errorMessage.value = null
    }
  ) {
    Text(text = "DISMISS")
  }
}
