/*
 * Renders the black "Add Peers Widget" heading text in a row, using the theme's headlineSmall font
 * size and the Nunito Regular font from the generated resources.
 */
package org.elleria.peers.ui.widgetPromptScreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.compose.resources.Font
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

@Composable
fun RowScope.WidgetPromptTitle() {
    // Shares the skip label's font family, but its size follows headlineSmall, so it scales with
    // the active MaterialTheme typography.
    Text(
        text = "Add Peers Widget",
        color = Color.Black,
        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
    )
}
