package org.elleria.peers.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The first seven sizes default to 0.dp, so a Dimens built without them adds no space there. The
 * other fields have fixed defaults, and copy() can change any single size while keeping the rest.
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

    )
