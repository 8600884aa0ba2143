/*
 * Holds fixed Compose dimensions for a large 4x4 layout: a content size, text sizes, a corner
 * radius fraction and three pill paddings.
 */
package org.elleria.peers.widgets.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Only the corner radius has a default; every other field must be passed.
 */
data class DeviceLarge4x4ResponsiveConfig(
    val large4x4ContentSize: Dp,
    val large4x4FontSize: TextUnit,
    val large4x4CornerRadiusPercent: Float = 0.10f,
    val large4x4PillCornerPadding: Dp,
    val large4x4PillHorizontalPadding: Dp,
    val large4x4PillVerticalPadding: Dp,
    val large4x4SmallOtherText: TextUnit,
)
