/*
 * Holds one shared composable button label that draws the word "Add" in black, sized by the
 * current Material 3 theme's headlineSmall font size and set in Nunito Medium from the generated
 * font resources.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Medium

/**
 * As an object, its lambda is created once on first access and shared by every caller.
 */
internal object `ComposableSingletons$WidgetInstructionsPopupKt` {

    // Label of the "Add" button in the widget instructions popup.
    internal val `lambda-1738324152`: @Composable RowScope.() -> Unit = {
        val fontSize = MaterialTheme.typography.headlineSmall.fontSize
        val nunito = FontFamily(
            Font(
                Res.font.Nunito_Medium)
        )
        Text(
            text = "Add", color = Color.Black, fontSize = fontSize, fontFamily = nunito
        )
    }
}
