/*
 * Builds the row content for the login button. While loading it shows a PrimaryGreen progress
 * spinner; otherwise it shows the word Login in Nunito Regular with horizontal padding.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Regular

/**
 * isLoading is fixed per returned content, so switching between spinner and label needs a new one.
 */
fun SignInButtonContent(isLoading: Boolean): @Composable RowScope.() -> Unit = {
        if (isLoading) {
            // The label is not drawn while the spinner shows, so the button content can change
            // size between the two states.
            CircularProgressIndicator(color = PrimaryGreen)
        } else {
            // Looked up only in the non-loading branch, where the label uses it.
            val regular = Res.font.Nunito_Regular

            Text(
                text = "Login",
                modifier = Modifier.padding(horizontal = LocalAppDimens.current.small2),
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontFamily = FontFamily(Font(regular))
            )
        }
}
