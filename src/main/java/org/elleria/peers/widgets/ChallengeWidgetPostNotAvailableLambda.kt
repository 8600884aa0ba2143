/*
 * Holds a Glance composable that shows a white "Post not available" message.
 */
package org.elleria.peers.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text as GlanceText
import org.elleria.peers.widgets.theme.getDeviceSmallOtherResponsiveTextStyle

internal val challengeWidgetPostNotAvailableLambda = @Composable {
    // Styling comes from the small-other responsive helper, which is given white as its color.
    GlanceText(text = "Post not available", style = getDeviceSmallOtherResponsiveTextStyle(color = Color.White))
}
