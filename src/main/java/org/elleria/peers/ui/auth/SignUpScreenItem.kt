/*
 * Lays out the bottom of the sign-up form inside a lazy list item: a right-aligned sign-in link, a
 * spacer, the centered sign-up button and a trailing spacer. The form's field values arrive as
 * MutableState holders owned by the caller and are only read here. Because they are read during
 * composition, the button's enabled state is recomputed whenever a field changes. Pressing the
 * button passes the current email and password to onSignUp. The confirmation field only gates
 * enabling, and passwordsMatch is computed by the caller.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray

@Composable
internal fun LazyItemScope.SignUpButtons(
    onNavigateToSignIn: () -> Unit,
    onSignUp: (String, String) -> Unit,
    isLoading: Boolean,
    passwordsMatch: Boolean,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    confirmPasswordDelegate: MutableState<String>,
) {
    // Arrangement.End pushes the sign-in link to the right edge of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onNavigateToSignIn,
        ) {
            Text(text = "Sign in")
        }
    }
    Spacer(
        modifier = Modifier.height(
            LocalAppDimens.current.height40
        )
    )
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The click lambda reads the states when pressed, so it submits what is typed at that
        // moment. A field holding only spaces counts as blank and keeps the button disabled.
        Button(
            onClick = { onSignUp(emailDelegate.value, passwordDelegate.value) },
            // Only enabled when not loading, all fields are filled in and the passwords match
            enabled = !isLoading && !(emailDelegate.value.isBlank()) && !(passwordDelegate.value.isBlank()) && passwordsMatch && !(confirmPasswordDelegate.value.isBlank()),
            shape = RoundedCornerShape(
                topStart = 10.dp,
                topEnd = 0.dp,
                bottomEnd = 10.dp,
                bottomStart = 0.dp,
            ),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = PrimaryGreen,
                disabledBackgroundColor = if (isLoading) Color.Transparent else SecondaryLightGray,
            ),
        ) {
            // When isLoading is true the disabled background is transparent, so only the green
            // spinner shows. A button disabled for any other reason turns light gray.
            SignUpButtonLabel(isLoading)
        }
    }
    // The trailing gap, taken from the app dimensions, keeps the button clear of whatever follows
    // in the list.
    Spacer(
        modifier = Modifier.height(
            LocalAppDimens.current.height50
        )
    )
}
