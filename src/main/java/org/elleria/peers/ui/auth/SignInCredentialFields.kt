/*
 * Shows the sign-in inputs: an email field, a masked password field and, when an error message was
 * given, a red line of text below them. Both fields are bound to MutableState objects that the
 * caller passes in. Every keystroke is written straight into that state, so the caller reads the
 * current email and password from it. The error text is fixed when the object is built, so a
 * changed message needs a new instance.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_SemiBold

/**
 * The caller owns emailState and passwordState, and this class only reads and writes their value;
 * a null errorMessage means no error line is drawn.
 */
class SignInCredentialFields(
    private val errorMessage: String?,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Resolved once per call and used only for the error text below.
        val semiboldFont = Res.font.Nunito_SemiBold

        OutlinedTextField(
            value = emailState.value,
            onValueChange = { emailState.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = LocalAppDimens.current.pad16),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                cursorColor = PrimaryGreen,
                selectionColors = TextSelectionColors(
                    handleColor = PrimaryGreen,
                    backgroundColor = PrimaryGreen.copy(alpha = 0.6f)
                ),
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.Gray
            )
        )

        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = LocalAppDimens.current.pad16),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                cursorColor = PrimaryGreen,
                selectionColors = TextSelectionColors(
                    handleColor = PrimaryGreen,
                    backgroundColor = PrimaryGreen.copy(alpha = 0.6f)
                ),
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.Gray
            )
        )

        // An empty but non-null message still composes a padded Text.
        errorMessage?.let {
            Text(
                text = it,
                modifier = Modifier.padding(vertical = LocalAppDimens.current.small1),
                color = Color.Red,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontFamily = FontFamily(Font(semiboldFont))
            )
        }
    }
}
