/*
 * Shows the error message held in a caller-owned state, using the error color, the theme's
 * titleMedium size and Nunito Medium.
 */
package org.elleria.peers.ui.historyScreen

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
private fun ErrorMessageText(
    errorMessageState: MutableState<String?>,
) {
    // A null message, such as after ErrorDismissButton clears it, shows as "Unknown error".
    Text(
        text = errorMessageState.value ?: "Unknown error",
        color = errorColor,
        fontSize = MaterialTheme.typography.titleMedium.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
    )
}
