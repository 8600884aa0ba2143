/*
 * Reads window size for composables: the raw screen width in dp, and the activity's Material width
 * size class mapped onto the app's own three-value enum, which getResponsiveTypography consumes.
 */
package org.elleria.peers.theme

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun getDeviceWidth(): Int {
    return LocalConfiguration.current.screenWidthDp
}

@Composable
fun getWindowSizeClass(): MWindowWidthSizeClass {
    val context = LocalActivity.current
    val wsc =
        if (context != null) calculateWindowSizeClass(context as Activity) else null
    // Both a missing activity and any width class not matched above resolve to Compact, so callers
    // always receive a value.
    return wsc?.let {
        when (it.widthSizeClass) {
            WindowWidthSizeClass.Compact -> MWindowWidthSizeClass.Compact
            WindowWidthSizeClass.Medium -> MWindowWidthSizeClass.Medium
            WindowWidthSizeClass.Expanded -> MWindowWidthSizeClass.Expanded
            else -> MWindowWidthSizeClass.Compact
        }
    } ?: MWindowWidthSizeClass.Compact
}

/**
 * The enum has exactly three values, so callers can switch on it exhaustively.
 */
enum class MWindowWidthSizeClass { Compact, Medium, Expanded }
