/*
 * Renders the action part of a sign-in form inside a lazy list item: a row with reset-password and
 * sign-up text buttons, then a centred sign-in button, with fixed vertical spacing around it. The
 * email and password states are owned by the caller and only read here. Navigation and sign-in are
 * handed to the caller through the supplied callbacks.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.ui.auth.ComposableSingletonsSignInScreen.resetPasswordButtonContent
import org.elleria.peers.ui.auth.ComposableSingletonsSignInScreen.signUpButtonContent
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray

/**
 * Holds everything the item needs, so it can be composed with no extra parameters; isLoading is a
 * plain value, so a new instance is needed when it changes.
 */
private class SignInItemContent(
    private val isLoading: Boolean,
    private val onSignIn: (String, String) -> Unit,
    private val onNavigateToResetPassword: () -> Unit,
    private val onNavigateToSignUp: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so an instance can be called like a
     * function from within a lazy item's content block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // With SpaceBetween the two buttons sit at opposite edges; the end padding keeps a
            // minimum gap when the row is too narrow to separate them.
            TextButton(
                onClick = onNavigateToResetPassword,
                modifier = Modifier.padding(end = LocalAppDimens.current.small1),
                content = resetPasswordButtonContent
            )

            TextButton(
                onClick = onNavigateToSignUp,
                content = signUpButtonContent
            )
        }
        Spacer(modifier = Modifier.height(LocalAppDimens.current.height40))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Sign-in is only possible while idle and with both fields filled in
            val enabled = !isLoading && email.value.isNotBlank() && password.value.isNotBlank()
            // The click reads email and password at click time, not at composition. Example:
            // isLoading false, email "a@b", password "  " gives a disabled gray button; while
            // loading the disabled background is transparent instead.
            Button(
                onClick = {
                    onSignIn(email.value, password.value)
                },
                modifier = Modifier
                    .height(LocalAppDimens.current.height50)
                    .width(LocalAppDimens.current.width200),
                enabled = enabled,
                shape = RoundedCornerShape(
                    topStart = 10.dp,
                    topEnd = 0.dp,
                    bottomEnd = 10.dp,
                    bottomStart = 0.dp
                ),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = primaryGreen,
                    disabledBackgroundColor = if (isLoading) Color.Transparent else secondaryLightGray
                ),
                content = SignInButtonContent(isLoading)
            )
        }
        // Trailing space closes the item below the button.
        Spacer(modifier = Modifier.height(LocalAppDimens.current.height50))
    }
}
