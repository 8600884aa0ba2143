/*
 * Holds the Compose size values used for layout, plus five ready-made sets of them. The seven
 * graded spacing fields default to 0.dp and are the only fields any preset sets, so every other
 * size keeps the default written in the constructor. Callers pick one preset and read sizes from
 * it; nothing here chooses which.
 */
package org.elleria.peers.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * As a data class, copy can change single fields, for example mediumDimens.copy(pad16 = 20.dp),
 * and equality compares every field.
 */
data class Dimens(
    val extraSmall: Dp = 0.dp,
    val small1: Dp = 0.dp,
    val small2: Dp = 0.dp,
    val small3: Dp = 0.dp,
    val medium1: Dp = 0.dp,
    val medium2: Dp = 0.dp,
    val medium3: Dp = 0.dp,

    val pad16: Dp = 16.dp,
    val vertical50: Dp = 50.dp,
    val vertical25: Dp = 25.dp,
    val logo100: Dp = 100.dp,
    val height50: Dp = 50.dp,
    val height40: Dp = 50.dp,
    val size25: Dp = 25.dp,
    val logo50: Dp = 50.dp,
    val icon35: Dp = 35.dp,
    val width200: Dp = 200.dp,
    val height80: Dp = 80.dp,
    val height100: Dp = 100.dp,
    val logo80: Dp = 80.dp,

    val post180: Dp = 180.dp,
    val post350: Dp = 350.dp,

    val navHeight: Dp = 85.dp,
    val navIc: Dp = 30.dp,
    val commentTF50: Dp = 55.dp,

    val box150: Dp = 150.dp,
    val box200: Dp = 200.dp,
    val box60: Dp = 60.dp,
    val camPrev: Dp = 500.dp,
    val camPrevBt: Dp = 60.dp,
    val capWidth: Dp = 200.dp,
    val boxWidth145: Dp = 145.dp,
    val captionHeight: Dp = 50.dp,
    val topBarTopSpacing: Dp = 50.dp,
    val height200: Dp = 200.dp,
    val box350: Dp = 350.dp,
    val smallWidgetImageSize: Dp = 180.dp,

    val extraSmall1: Dp = 2.dp,
    val xSmall4: Dp = 4.dp,
    val small2_2: Dp = 10.dp,
    val strokeWidth2: Dp = 2.dp,
    val pad3: Dp = 3.dp,
    val pad8: Dp = 8.dp,
    val pad10: Dp = 10.dp,
    val pad12: Dp = 12.dp,
    val pad15: Dp = 15.dp,
    val pad18: Dp = 18.dp,
    val pad38: Dp = 38.dp,
    val vertical10: Dp = 10.dp,
    val vertical35: Dp = 35.dp,
    val horizontal10: Dp = 10.dp,
    val height20: Dp = 20.dp,
    val icon12: Dp = 12.dp,
    val icon20: Dp = 20.dp,
    val icon24: Dp = 24.dp,
    val self50: Dp = 50.dp,
    val thirdWidthContainer: Dp = 120.dp,

    )

/**
 * This is the smallest preset: its graded fields run from 2.dp up to 40.dp.
 */
val compactSmallDimens = Dimens(
    extraSmall = 2.dp,
    small1 = 6.dp,
    small2 = 10.dp,
    small3 = 14.dp,
    medium1 = 24.dp,
    medium2 = 32.dp,
    medium3 = 40.dp,
)

/**
 * Each later preset is larger than the one before in all seven graded fields; medium3, for
 * example, goes 40, 50, 56, 64, 72.
 */
val compactMediumDimens = Dimens(
    extraSmall = 3.dp,
    small1 = 8.dp,
    small2 = 12.dp,
    small3 = 16.dp,
    medium1 = 30.dp,
    medium2 = 40.dp,
    medium3 = 50.dp,
)

/**
 * Here extraSmall is 4.dp, twice the 2.dp of compactSmallDimens.
 */
val compactDimens = Dimens(
    extraSmall = 4.dp,
    small1 = 10.dp,
    small2 = 14.dp,
    small3 = 18.dp,
    medium1 = 34.dp,
    medium2 = 44.dp,
    medium3 = 56.dp,
)

/**
 * The preset after compactDimens: every graded field is larger, but the fixed sizes stay the same.
 */
val mediumDimens = Dimens(
    extraSmall = 5.dp,
    small1 = 12.dp,
    small2 = 16.dp,
    small3 = 22.dp,
    medium1 = 40.dp,
    medium2 = 52.dp,
    medium3 = 64.dp,
)

/**
 * This is the largest preset: its graded fields run from 6.dp up to 72.dp.
 */
val expandedDimens = Dimens(
    extraSmall = 6.dp,
    small1 = 14.dp,
    small2 = 20.dp,
    small3 = 26.dp,
    medium1 = 48.dp,
    medium2 = 60.dp,
    medium3 = 72.dp,
)
