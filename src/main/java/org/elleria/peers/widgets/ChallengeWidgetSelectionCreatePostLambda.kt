/*
 * Provides row-scoped Material text content reading "Create Post" in black, at the theme's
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
 * It has the same shape as the create-new-post lambda but uses black text and headlineSmall
 * instead of grey text and bodyLarge.
 */
internal val challengeWidgetSelectionCreatePostLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "Create Post",
        color = Color.Black,
        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
        fontFamily = FontFamily(
            org.jetbrains.compose.resources.Font(
                resource = Res.font.Nunito_Regular
            )
        )
    )
}
