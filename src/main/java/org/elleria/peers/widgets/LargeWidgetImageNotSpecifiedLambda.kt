/*
 * Holds a Glance composable that shows a white "Image not specified" message.
 */
package org.elleria.peers.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text as GlanceText
import org.elleria.peers.widgets.theme.getDeviceLarge4x4SmallOtherResponsiveTextStyle

internal val largeWidgetImageNotSpecifiedLambda = @Composable {
    // Styling comes from the large 4x4 small-other responsive helper, with white passed as the
    // color.
    GlanceText(text = "Image not specified", style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(color = Color.White))
}
