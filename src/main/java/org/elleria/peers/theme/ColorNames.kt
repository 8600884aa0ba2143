package org.elleria.peers.theme

import androidx.compose.ui.graphics.Color

// The capitalised spellings some screens import; each is the colour of Color.kt.
val PrimaryBlack: Color get() = primaryBlack
val PrimaryGreen: Color get() = primaryGreen
val SecondaryLightGray: Color get() = secondaryLightGray
val ErrorColor: Color get() = errorColor
