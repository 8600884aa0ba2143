/*
 * Holds three fixed Glance text composables that show status messages: posts still loading, no
 * posts, and an image that cannot be shown. Each draws white, centered text in the style returned
 * by getDeviceLarge4x4SmallOtherResponsiveTextStyle. As properties of an object, each lambda is
 * built once and reused.
 */
package org.elleria.peers.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import org.elleria.peers.widgets.theme.getDeviceLarge4x4SmallOtherResponsiveTextStyle

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$LargeWidgetKt` {
    val `lambda$894846046`: @Composable () -> Unit =
        @Composable {
            Text(text = "Loading posts...", style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(color = Color.White, align = TextAlign.Center))
        }

    val `lambda$-1194214010`: @Composable () -> Unit =
        @Composable {
            Text(text = "No posts available!", style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(color = Color.White, align = TextAlign.Center))
        }

    val `lambda$87845453`: @Composable () -> Unit =
        @Composable {
            Text(text = "Image not available", style = getDeviceLarge4x4SmallOtherResponsiveTextStyle(color = Color.White, align = TextAlign.Center))
        }
}
