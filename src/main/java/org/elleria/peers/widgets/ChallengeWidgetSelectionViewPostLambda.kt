/*
 * Provides row-scoped Material text content reading "View Post Details" in black, at the theme's
 * headlineSmall size, in Nunito Regular.
 */
package org.elleria.peers.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Its styling matches the create-post lambda, so a row showing either one keeps the same color,
 * size and font.
 */
internal val challengeWidgetSelectionViewPostLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "View Post Details",
        color = Color.Black,
        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
        fontFamily = FontFamily(
            org.jetbrains.compose.resources.Font(
                resource = Res.font.Nunito_Regular
            )
        )
    )
}
