/*
 * Supplies a Glance composable that shows a centered "Loading..." label in the app's primary
 * green, sized by the device-responsive small font helper.
 */
package org.elleria.peers.widgets

import androidx.compose.runtime.Composable
import androidx.glance.text.TextAlign
import androidx.glance.text.Text as GlanceText
import androidx.glance.text.TextStyle as GlanceTextStyle
import androidx.glance.unit.ColorProvider as GlanceColorProvider
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.widgets.theme.getDeviceSmallOtherResponsiveFontSize

internal val challengeWidgetLoadingLambda = @Composable {
    // Glance text styles take a ColorProvider, so the Compose color primaryGreen is wrapped before
    // use.
    GlanceText(text = "Loading...", style = GlanceTextStyle(color = GlanceColorProvider(primaryGreen), fontSize = getDeviceSmallOtherResponsiveFontSize(), textAlign = TextAlign.Center))
}
