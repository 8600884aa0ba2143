/*
 * Opaque colour constants read by theme code such as LocalTheme and SetStatusBarColor; each
 * literal is written as 0xAARRGGBB with alpha FF.
 */
package org.elleria.peers.theme

import androidx.compose.ui.graphics.Color

val primaryBlack = Color(0xFF181818)
val primaryGreen = Color(0xFF3DDC84)
val secondaryLightGray = Color(0xFFC5C5C5)
val errorColor = Color(0xFFE53935)
val LightBlue = Color(0xFF5BBAC7)
val primaryWhite = Color(0xFFFFFFFF)
val primaryDGray = Color(0xFF2A2A2A)
val dividerLine = Color(0xFF4E4E4E)
val widgetGray = Color(0xFF2C2C2C)
