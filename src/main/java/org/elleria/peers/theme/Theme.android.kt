/*
 * Chooses a set of dimensions from the activity's window width class, refined inside the Compact
 * class by the screen width in dp, then wraps the content in a MaterialTheme whose typography
 * grows with the width class. The chosen Dimens go to ProvideAppUtils, and the color scheme is
 * passed through from the enclosing MaterialTheme unchanged.
 */
package org.elleria.peers.theme

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun DimenTheme(content: @Composable () -> Unit) {
    val context: Activity? = LocalActivity.current
    val wsc: WindowSizeClass? =
        if (context != null) calculateWindowSizeClass(context as Activity) else null
    val configuration = LocalConfiguration.current

    val dimens: Dimens = if (wsc != null) {
        when (wsc.widthSizeClass) {
            WindowWidthSizeClass.Compact -> {
                when {
                    // Inside Compact the dp width picks a variant: 400 gives compactMediumDimens,
                    // 360 or less gives compactSmallDimens, and 599 or more falls through to
                    // compactDimens.
                    configuration.screenWidthDp > 360 && configuration.screenWidthDp < 599 -> compactMediumDimens//compact
                    configuration.screenWidthDp <= 360 -> compactSmallDimens
                    else -> compactDimens
                }
            }

            WindowWidthSizeClass.Medium -> mediumDimens
            WindowWidthSizeClass.Expanded -> expandedDimens
            else -> expandedDimens
        }

    } else {
        // With no activity in the composition, no size class can be computed, so the
        // compact-medium set is used.
        compactMediumDimens
    }

    ProvideAppUtils(dimens) {
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme,
            typography = getResponsiveTypography(),
            content = content
        )
    }
}
