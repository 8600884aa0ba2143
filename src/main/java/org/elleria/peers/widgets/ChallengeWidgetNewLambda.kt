/*
 * Holds a Glance composable that renders the white label "New".
 */
package org.elleria.peers.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text as GlanceText
import org.elleria.peers.widgets.theme.getDeviceResponsiveTextStyle

internal val challengeWidgetNewLambda = @Composable {
    // Font size and other styling come from the device-responsive text style helper; only the
    // color is passed.
    GlanceText(text = "New", style = getDeviceResponsiveTextStyle(color = Color.White))
}
