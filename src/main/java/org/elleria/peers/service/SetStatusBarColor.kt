package org.elleria.peers.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import org.elleria.peers.theme.primaryBlack

/**
 * Paints the status bar in the app's background colour with light icons.
 */
@Composable
fun SetStatusBarColor(platformWindow: PlatformWindow) {
    SideEffect {
        val window = platformWindow.window
        window.statusBarColor = primaryBlack.toArgb()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
    }
}
