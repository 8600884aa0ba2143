/*
 * Renders the inside of the sign-up button, showing a progress spinner while a request is loading
 * and a "Sign up" text label otherwise.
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
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen

import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Regular

// Content of the sign-up button: a spinner while loading, the label otherwise.
@Composable
internal fun RowScope.SignUpButtonLabel(
    isLoading: Boolean,
) {
    // While loading, only the spinner is drawn; SignUpButtons also makes the disabled background
    // transparent then, so the spinner sits on no gray fill.
    if (isLoading) {
        CircularProgressIndicator(
            color = PrimaryGreen,
        )
    } else {
        val fontFamily = FontWeight.Medium
        // Only the font size is taken from the theme's headlineSmall style; weight and family are
        // set separately below.
        val appTypography = MaterialTheme.typography.headlineSmall
        // The family is built from the bundled Nunito_Regular font resource, and the Medium weight
        // is requested on top of that regular face.
        val nunitoFontFamily = FontFamily(
            Font(
                resource = Res.font.Nunito_Regular,
            )
        )
        Text(
            text = "Sign up",
            modifier = Modifier.padding(
                horizontal = LocalAppDimens.current.small2,
            ),
            fontSize = appTypography.fontSize,
            fontWeight = fontFamily,
            fontFamily = nunitoFontFamily,
        )
    }
}
