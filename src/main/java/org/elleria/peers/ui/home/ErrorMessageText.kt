/*
 * Renders the content of an error snackbar and its dismiss button from shared Compose state.
 * snackbarMessage shows the current message in the error color, in Nunito Medium at title-medium
 * size. snackbarAction's button hides the snackbar, nulls the message and calls the view model's
 * clearError. Both read the same errorMessage state, so the caller must pass one instance to both
 * for dismissing to clear what is shown.
 */
package org.elleria.peers.ui.home

import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.errorColor
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res

@Composable
internal fun snackbarMessage(
    errorMessage: MutableState<String?>
) {
    run {
        Text(
            text = errorMessage.value ?: "Unknown error",
            color = errorColor,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}

/**
 * Dismisses the snackbar: hides it, forgets its message and clears the view model's error.
 */
@Composable
internal fun snackbarAction(
    viewModel: HomeViewModel,
    showErrorSnackbar: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    TextButton(onClick = {
        showErrorSnackbar.value = false
        errorMessage.value = null
        viewModel.clearError()
    }) { Text("Dismiss") }
}
