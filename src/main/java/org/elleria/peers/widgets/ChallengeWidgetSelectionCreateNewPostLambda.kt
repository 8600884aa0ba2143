/*
 * Provides row-scoped Material text content reading "Create New Post" in grey, at the theme's
 * bodyLarge size, in Nunito Regular.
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
 * The RowScope receiver lets this lambda fill a Row-scoped content slot; it draws with Material
 * Text rather than Glance, and rebuilds the Nunito font family on each composition.
 */
internal val challengeWidgetSelectionCreateNewPostLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Create New Post",
        color = Color(0xFFAFAFAF),
        fontSize = MaterialTheme.typography.bodyLarge.fontSize,
        fontFamily = FontFamily(
            org.jetbrains.compose.resources.Font(
                resource = Res.font.Nunito_Regular
            )
        )
    )
}
