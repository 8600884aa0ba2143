/*
 * Groups Compose dimensions: content and font sizes, a corner radius fraction defaulting to 0.10f,
 * pill paddings and a smaller text size.
 */
package org.elleria.peers.widgets.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class DeviceResponsiveConfig(
    val contentSize: Dp,
    val fontSize: TextUnit,
    val cornerRadiusPercent: Float = 0.10f,
    val pillCornerPadding: Dp,
    val pillHorizontalPadding: Dp,
    val pillVerticalPadding: Dp,
    val smallOtherText: TextUnit,
)
