/*
 * Shows a full-screen black splash in which the logo springs up from 30% scale, and then the word
 * "Peers" is typed out below it over and over. Two boolean states chain the phases. The first
 * effect sets the logo flag, which starts the spring. The spring's finish listener sets the text
 * flag, which starts the second effect's typing loop. That loop writes the visible prefix into
 * textState, and AnimatedContent crossfades on each new value.
 */
package org.elleria.peers.ui.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.random.Random
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.peerLogo

/**
 * The typing loop never ends on its own; it stops only when this composable leaves composition and
 * its effect coroutine is cancelled.
 */
@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // Both flags start false so the first frame uses the 0.3f target, which gives the spring a
    // change to animate once the flag flips.
    val startLogoAnimation = remember { mutableStateOf(false) }
    val startTextAnimation = remember { mutableStateOf(false) }

    // The low-bouncy spring overshoots past 1f before settling; the finish listener runs only
    // after it settles, so the text waits for the whole bounce.
    val logoScale by animateFloatAsState(
        targetValue = if (startLogoAnimation.value) 1f else 0.3f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioLowBouncy,
            stiffness = Spring.StiffnessLow
        ),
        finishedListener = {
            startTextAnimation.value = true
        }
    )

    // Typewriter text animation
    val fullText = "Peers"
    // Empty at the start, so no text shows until the logo animation has finished.
    val textState = remember { mutableStateOf("") }
    val textAlpha = remember { Animatable(1f) }

    // The constant key runs this once on entry; flipping the flag after the first composition is
    // what makes the scale animate rather than start at 1f.
    LaunchedEffect(true) {
        startLogoAnimation.value = true
    }

    // Keyed on the flag: the first run sees false and does nothing, and the effect restarts and
    // loops once the flag turns true.
    LaunchedEffect(startTextAnimation.value) {
        if (startTextAnimation.value) {
            // Loop the text animation
            while (true) {
                // Type out the text character by character
                for (i in fullText.indices) {
                    // With i = 0 this shows "P", and with i = 4 it shows the full "Peers".
                    textState.value = fullText.substring(0, i + 1)
                    // Random.nextLong(40) gives 0 to 39, so each letter waits 80 to 119 ms.
                    delay(80 + Random.nextLong(40)) // Variable typing speed
                }

                // Pause at the end of text
                delay(1500)

                // Clear text and fade in
                textState.value = ""
                textAlpha.animateTo(1f, animationSpec = tween(300, easing = FastOutSlowInEasing))

                // Pause before starting over
                delay(500)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(primaryBlack),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Scale only changes drawing, not layout, so the spacer and text keep their place
            // while the logo bounces.
            Image(
                painter = painterResource(Res.drawable.peerLogo),
                contentDescription = "Peers Logo",
                modifier = Modifier
                    .size(localAppDimens.current.logo100)
                    .scale(logoScale)
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Each new prefix, and the clear back to empty, causes a 150 ms crossfade between the
            // old and new strings.
            AnimatedContent(
                targetState = textState.value,
                transitionSpec = {
                    fadeIn(animationSpec = tween(150)) togetherWith
                            fadeOut(animationSpec = tween(150))
                }
            ) { targetText ->
                Text(
                    text = targetText,
                    modifier = Modifier
                        .alpha(textAlpha.value),
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
