/*
 * Provides a top-level composable lambda that draws a gray "Password" label in Nunito Regular at
 * the theme's titleLarge size.
 */
package org.elleria.peers.ui.auth

import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Regular

/**
 * As a top-level val, this one lambda instance is shared by every caller.
 */
val SignUpScreenPasswordLabel: @Composable () -> Unit = {
    Text(
        text = "Password",
        color = Color.Gray,
        fontSize = MaterialTheme.typography.titleLarge.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
    )
}
