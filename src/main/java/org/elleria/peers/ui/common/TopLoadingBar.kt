/*
 * Shows a thin bar that slides down from the top while loading and slides back up when loading
 * stops. A remembered progress value drives the width of the filled part. An effect keyed on
 * isLoading runs loadingBarProgress to move that value: it eases toward 0.9 while loading and
 * becomes 1 once loading ends. While loading, a second effect runs loadingBarShimmer in an endless
 * loop, which moves a translucent white band across the bar.
 */
package org.elleria.peers.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.elleria.peers.theme.primaryGreen

@Composable
fun TopLoadingBar(
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // Offsets of -it move the bar by its own full height, so it enters from above and leaves
    // upward, each over 300 ms.
    AnimatedVisibility(
        visible = isLoading,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = androidx.compose.animation.core.tween(300),
            initialOffsetY = { -it }
        ),
        exit = slideOutVertically(
            animationSpec = androidx.compose.animation.core.tween(300),
            targetOffsetY = { -it }
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.Transparent)
        ) {
            // Remembered inside the animated content, so the value starts again at 0 each time the
            // bar re-enters composition after being fully hidden.
            val loadingProgress = remember { mutableStateOf(0f) }

            // A change of isLoading cancels any running creep and restarts the effect. With false
            // the call returns 1 at once, so the bar shows full while it slides out.
            LaunchedEffect(isLoading) {
                loadingProgress.value = loadingBarProgress(isLoading, loadingProgress)
            }

            // Background track
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Gray.copy(alpha = 0.1f))
            )

            // Progress indicator
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(loadingProgress.value.coerceIn(0f, 1f))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                primaryGreen.copy(alpha = 0.8f),
                                primaryGreen,
                                primaryGreen.copy(alpha = 0.9f)
                            )
                        )
                    )
                    .clip(RoundedCornerShape(2.dp))
            )

            // Shimmer effect
            if (isLoading) {
                val shimmerOffset = remember { mutableStateOf(0f) }

                // When isLoading turns false this branch leaves composition, which cancels the
                // endless loop and drops the offset, so the next load starts the shimmer at 0.
                LaunchedEffect(isLoading) {
                 loadingBarShimmer(shimmerOffset)
                }

                // The band's edges are in pixels on a fixed 300 scale and do not follow the bar's
                // width. Offset 0 places the band at 0–90 px, and offset 1 places it at 300–390
                // px.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = 0.3f),
                                    Color.Transparent
                                ),
                                startX = shimmerOffset.value * 300f,
                                endX = (shimmerOffset.value + 0.3f) * 300f
                            )
                        )
                )
            }
        }
    }
}

/**
 * While loading, creeps the bar towards 90%; once loading has stopped the bar is full.
 */
private suspend fun loadingBarProgress(isLoading: Boolean, loadingProgress: MutableState<Float>): Float {
    // Loading has ended, so the caller stores 1 and the bar is full.
    if (!isLoading) return 1f
    // Each new load restarts the bar from empty.
    loadingProgress.value = 0f
    while (loadingProgress.value < 0.9f) {
        delay(50)
        // Each 50 ms step closes 10% of the gap to 0.9 and adds 0.005, capped at 0.9. From 0 this
        // gives 0.095, then 0.1805. The fixed 0.005 makes the loop actually reach 0.9 instead of
        // only approaching it.
        loadingProgress.value = minOf(0.9f, loadingProgress.value + (0.9f - loadingProgress.value) * 0.1f + 0.005f)
    }
    // This returns 0.9, so the bar holds at 90% until isLoading turns false.
    return loadingProgress.value
}

/**
 * Sweeps the shimmer band across the bar, over and over, until the effect is cancelled.
 */
private suspend fun loadingBarShimmer(shimmerOffset: MutableState<Float>) {
    while (true) {
        delay(16)
        // Adds 0.02 about every 16 ms and wraps at 1.3, so one sweep takes 65 steps, roughly a
        // second. The range past 1 lets the band run off the end before it restarts.
        shimmerOffset.value = (shimmerOffset.value + 0.02f) % 1.3f
    }
}
