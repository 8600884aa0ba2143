/*
 * Shows the chat history error message in the snackbar, using the error colour, the theme's
 * title-medium font size and the Nunito Medium font. A null message is replaced with "Unknown
 * error", so a cleared state still renders readable text.
 */
package org.elleria.peers.ui.chat

import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily

import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.errorColor

import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

@Composable
fun ChatHistorySnackbarContent(errorMessage: MutableState<String?>) {
    val message = errorMessage.value
    Text(
      text = message ?: "Unknown error",
      color = errorColor,
      fontSize = MaterialTheme.typography.titleMedium.fontSize,
      fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
    )
}
