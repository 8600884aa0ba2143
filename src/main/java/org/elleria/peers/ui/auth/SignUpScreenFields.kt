/*
 * Renders the sign-up form's input block: three single-line outlined fields for email, password
 * and confirmation, followed by up to two red message lines. The fields read from and write to
 * MutableState holders that the caller owns, so typing updates the caller's state and the next
 * recomposition shows it. passwordError drives both the confirm field's error styling and the
 * first message line. errorMessage only adds the second line. Focus moves on with Next from the
 * first two fields and ends with Done on the third.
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
import org.elleria.peers.theme.primaryGreen
import peers.composeapp.generated.resources.Nunito_SemiBold
import peers.composeapp.generated.resources.Res

/**
 * The LazyItemScope receiver only limits where this can be called; the body uses nothing from it.
 * A null passwordError or errorMessage means that message line is not emitted at all.
 */
@Composable
internal fun LazyItemScope.SignUpFields(
    passwordError: String?,
    errorMessage: String?,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>
) {
        // Email field: onValueChange stores every edit straight into email, with no trimming or
        // checking. It asks for the email keyboard with a Next action. Focused text is white, and
        // the cursor and selection handle are primaryGreen, with the selection highlight at 60%
        // alpha.
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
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
                cursorColor = primaryGreen,
                selectionColors = TextSelectionColors(
                    handleColor = primaryGreen,
                    backgroundColor = primaryGreen.copy(alpha = 0.6f)
                ),
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.Gray,
            ),
        )

        // Same styling as the email field. PasswordVisualTransformation masks each shown
        // character, while password.value keeps the real text.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = LocalAppDimens.current.pad16),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                cursorColor = primaryGreen,
                selectionColors = TextSelectionColors(
                    handleColor = primaryGreen,
                    backgroundColor = primaryGreen.copy(alpha = 0.6f)
                ),
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.Gray,
            ),
        )

        // isError turns on only when passwordError is non-null, which switches the border, label
        // and cursor to the red error colours set below. Done ends the IME sequence. The bottom
        // padding is small1 rather than pad16, so the message lines after it sit closer to this
        // field.
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = LocalAppDimens.current.small1),
            label = { Text("Confirm Password") },
            isError = passwordError != null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                cursorColor = primaryGreen,
                errorCursorColor = Color.Red,
                selectionColors = TextSelectionColors(
                    handleColor = primaryGreen,
                    backgroundColor = primaryGreen.copy(alpha = 0.6f)
                ),
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.Gray,
                errorBorderColor = Color.Red,
                errorLabelColor = Color.Red
            ),
        )

        // The password error shows here as text and also through the red confirm field, because
        // both depend on the same non-null check.
        if (passwordError != null) {
            Text(
                text = passwordError,
                modifier = Modifier.padding(bottom = LocalAppDimens.current.small1),
                color = Color.Red,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
            )
        }

        // This line does not depend on passwordError; when both messages are present, the password
        // error comes first. It uses vertical rather than bottom padding, which adds space above
        // it as well.
        if (errorMessage != null) {
            // Same red titleMedium Nunito SemiBold style as the password error, with the font
            // loaded from the generated compose resources.
            Text(
                text = errorMessage,
                modifier = Modifier.padding(vertical = LocalAppDimens.current.small1),
                color = Color.Red,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
            )
        }
}
