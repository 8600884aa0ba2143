package org.elleria.peers.ui.home

import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.errorColor
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

private class ErrorMessageText(
    private val errorMessage: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading errorMessage.value here makes this text recompose when the state changes. A null
        // message shows "Unknown error" instead.
        Text(
            text = errorMessage.value ?: "Unknown error",
            color = errorColor,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
