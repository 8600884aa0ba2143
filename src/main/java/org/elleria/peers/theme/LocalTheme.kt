package org.elleria.peers.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class ThemeColors(val secondaryText: Color, val tertiary: Color)

class AppTheme(val colors: ThemeColors)

/**
 * Colours read through LocalTheme.current.colors; nothing provides another value, so these apply.
 */
val LocalTheme = staticCompositionLocalOf {
    AppTheme(ThemeColors(secondaryText = secondaryLightGray, tertiary = primaryWhite))
}
