/*
 * Renders the onboarding and sign-in landing screen and reacts to the Google sign-in state that
 * AuthViewModel exposes as a flow. Tapping the Google button calls signInWithGoogle. The collected
 * result then drives the screen: Loading disables the button and shows a spinner, and Error shows
 * a message and logs an analytics event. Success or NewUserSuccess resets the view-model state
 * before handing control to the caller's navigation callback. ImageCarousel cross-fades a fixed
 * set of five images on a timer, and GoogleSignInButtonContent switches the button body between a
 * spinner and the icon with its label.
 */
package org.elleria.peers.ui.auth

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.models.AuthResult
import org.elleria.peers.theme.errorColor
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_SemiBold
import peers.composeapp.generated.resources.google_icon
import peers.composeapp.generated.resources.ob1
import peers.composeapp.generated.resources.ob2
import peers.composeapp.generated.resources.ob3
import peers.composeapp.generated.resources.ob4
import peers.composeapp.generated.resources.ob5
import peers.composeapp.generated.resources.peerLogo

/**
 * The caller owns all navigation through the three callbacks; this composable only decides which
 * one to invoke, and when, from the sign-in state.
 */
@Composable
fun OnboardingScreen(
    authViewModel: AuthViewModel,
    onAuthSuccess: () -> Unit,
    onNewUser: () -> Unit,
    onEmailSignIn: () -> Unit,
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    val screenName = "Onboarding"
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emitted value recomposes the screen and can restart the keyed effect below.
    val googleSignInState by authViewModel.googleSignInResult.collectAsStateWithLifecycle()
    val currentUser by authViewModel.currentUser.collectAsStateWithLifecycle()

    // This flag is recomputed on every recomposition and drives both the button's enabled state
    // and the spinner, so they cannot disagree.
    val isGoogleLoading = googleSignInState is AuthResult.Loading
    // The message is derived from the current state, so it exists only while the state is Error;
    // for example, an exception whose message is "Network down" yields "Sign in failed: Network
    // down", and a null message falls back to the generic text.
    val googleErrorMessage = if (googleSignInState is AuthResult.Error) {
        "Sign in failed: ${(googleSignInState as AuthResult.Error).exception.message ?: "An error occurred"}"
    } else null
    // Log screen view
    LaunchedEffect(Unit) {
        // A Unit key runs this once each time the screen enters composition, not on every
        // recomposition.
        analyticsViewModel.logScreenView(screenName)
    }


    // Keying on the state restarts this effect for each distinct value and cancels the previous
    // run, so if the state changes during the 100 ms delay, the reset and navigation after it are
    // skipped for that run.
    LaunchedEffect(googleSignInState) {
        println("DEBUG: OnboardingScreen - Google sign-in result: $googleSignInState")
        when (googleSignInState) {
            is AuthResult.Success -> {
                println("DEBUG: OnboardingScreen - Google sign-in success, calling onAuthSuccess")
                analyticsViewModel.logEvent("SignInSuccessful", mapOf("screenName" to screenName))
                delay(100)
                // Clearing the state before navigating matters because this effect acts on
                // whatever value is current when it launches, so a lingering Success would trigger
                // navigation again if the screen were composed once more with the same view model.
                authViewModel.resetGoogleSignInState()
                onAuthSuccess()
            }
            is AuthResult.NewUserSuccess -> {
                // New users get the same reset, but they go to the onNewUser callback instead and
                // no success event is logged.
                authViewModel.resetGoogleSignInState()
                onNewUser()
            }
            is AuthResult.Error -> {
                // The 90-character cap includes the 16-character "Sign in failed: " prefix, so at
                // most 74 characters of the exception text reach the analytics event.
                val errorMsg = googleErrorMessage?.take(90) ?: "unknown error"
                analyticsViewModel.logEvent("SignInFail", mapOf("screenName" to screenName,"Error" to errorMsg))
            }
            else -> {}
        }
    }

    // paddingValues from the Scaffold is applied only to the main column below; the header box
    // ignores it and sits at the very top of the outer Box.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = primaryBlack
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
            // Aligned to TopCenter inside a full-size Box, the header overlays the top edge while
            // the main column stays centred. A Box draws its children in order, so the column is
            // drawn above the header wherever the two overlap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(primaryBlack)
                    .padding(localAppDimens.current.pad16),
                contentAlignment = Alignment.TopStart
            ) {
                // SpaceBetween pushes the wordmark to the left edge and the logo to the right
                // edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Logo text
                    Text(
                        text = "Peers",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.displayLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                    )

                    // Logo
                    Image(
                        painter = painterResource(Res.drawable.peerLogo),
                        contentDescription = "Peers Logo",
                        modifier = Modifier
                            .size(localAppDimens.current.logo100)
                    )
                }
            }

            // Main content
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .padding(localAppDimens.current.pad16),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Photo widget grid
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left side - Carousel
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(24.dp))
                            .border(
                                width = localAppDimens.current.extraSmall,
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFF5BBAC7),  // Light blue
                                        Color(0xFF8C2E97)
                                    )),
                                shape = RoundedCornerShape(24.dp)
                            )
                            .size(localAppDimens.current.box150),
                        contentAlignment = Alignment.Center
                    ) {
                        // The carousel's images use fillMaxSize, so they take the box150 bounds of
                        // this container, and the clip applied first gives them the rounded
                        // corners.
                        ImageCarousel()
                    }

                    // Right side - Grid pattern
                    Box(
                        modifier = Modifier
                            .size(localAppDimens.current.box150),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Top left - empty
                        Box(
                            modifier = Modifier
                                .size(localAppDimens.current.box60)
                                .background(secondaryLightGray, RoundedCornerShape(14.dp))
                                .align(Alignment.TopStart)
                        )
                        // Top right - empty
                        Box(
                            modifier = Modifier
                                .size(localAppDimens.current.box60)
                                .background(secondaryLightGray, RoundedCornerShape(14.dp))
                                .align(Alignment.TopEnd)
                        )
                        // Bottom left - empty
                        Box(
                            modifier = Modifier
                                .size(localAppDimens.current.box60)
                                .background(secondaryLightGray, RoundedCornerShape(14.dp))
                                .align(Alignment.BottomStart)
                        )
                        // Bottom right - active with logo
                        Box(
                            modifier = Modifier
                                .size(localAppDimens.current.box60)
                                .background(Color.White, RoundedCornerShape(14.dp))
                                .align(Alignment.BottomEnd),
                            contentAlignment = Alignment.Center
                        ) {
                            // FillBounds stretches the logo to the full logo50 square even if the
                            // drawable has a different aspect ratio.
                            Image(
                                painter = painterResource(Res.drawable.peerLogo),
                                contentDescription = "",
                                modifier = Modifier.size(localAppDimens.current.logo50),
                                contentScale = ContentScale.FillBounds
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(localAppDimens.current.height80))

                // Tagline
                Text(
                    text = "Share pics with your loved ones on \nLive home screen Widgets!",
                    color = Color.LightGray,
                    fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold)),
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(localAppDimens.current.height50))

                // Google Sign-In Button
                Button(
                    onClick = {
                        println("DEBUG: OnboardingScreen - Google sign-in button clicked")
                        authViewModel.signInWithGoogle()

                        analyticsViewModel.logEvent("SignInButtonClicked", mapOf("screenName" to screenName))
                    },
                    modifier = Modifier.fillMaxWidth(0.95f),
                    enabled = !isGoogleLoading,
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, Color(0xFF2C2C2C)),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color(0xFF131314),
                        disabledBackgroundColor = secondaryLightGray,
                    )
                ) {
                    // The button's content lambda is a RowScope, so the spinner, or the icon,
                    // spacer and label, are laid out horizontally.
                    GoogleSignInButtonContent(isLoading = isGoogleLoading)
                }

                // Display Google sign-in error if any
                if (googleErrorMessage != null) {
                    // The error block disappears as soon as the collected state is anything other
                    // than Error, for example when a new attempt moves the state to Loading.
                    Spacer(modifier = Modifier.height(localAppDimens.current.small1))
                    Text(
                        text = googleErrorMessage,
                        modifier = Modifier.padding(
                            horizontal = localAppDimens.current.pad16
                        ),
                        color = errorColor,
                        fontSize = MaterialTheme.typography.titleSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                    )
                }
                // Email sign-in is delegated entirely to the caller and stays enabled even while a
                // Google sign-in is loading.
                TextButton(onClick = onEmailSignIn) {
                    Text(text = "Sign in with email", color = Color.LightGray)
                }

            }

        }
    }
}

@Composable
fun ImageCarousel() {
    // The list order defines the rotation order, and its size is the modulus used to wrap the
    // index.
    val images = listOf(
        Res.drawable.ob1,
        Res.drawable.ob2,
        Res.drawable.ob3,
        Res.drawable.ob4,
        Res.drawable.ob5
    )

    // remember keeps both indices across recompositions; -1 marks that no image has been replaced
    // yet, so only the current image is drawn at first.
    var currentIndex by remember { mutableIntStateOf(0) }
    var previousIndex by remember { mutableIntStateOf(-1) }

    // Starting at 1f shows the first image fully opaque without any animation; the previous
    // image's alpha is always the complement, 1 minus this value.
    val fadeProgress = remember { Animatable(1f) }

    // Animation for the current image
    val currentAlpha = fadeProgress.value

    // Animation for the previous image (fading out)
    val previousAlpha = 1f - fadeProgress.value

    // The loop runs for as long as the carousel stays in composition and is cancelled when it
    // leaves, which stops the timer.
    LaunchedEffect(Unit) {
        while (true) {
            // Show each image for 1 second
            delay(1000)

            // Store current as previous before updating
            previousIndex = currentIndex

            // Advance to the next image
            val nextIndex = (currentIndex + 1) % images.size
            // The index wraps after the last image: with five images, index 4 advances to (4 + 1)
            // % 5 = 0.
            currentIndex = nextIndex
            // Snapping to 0 makes the new image transparent and the previous one opaque in the
            // same frame, so the cross-fade starts cleanly and any fade still running is
            // cancelled.
            fadeProgress.snapTo(0f)
            // The fade runs in a child coroutine so the loop goes straight back to its delay. The
            // 500 ms fade therefore ends halfway through the next 1000 ms wait, and images change
            // every second.
            launch {
                fadeProgress.animateTo(1f, tween(durationMillis = 500, easing = FastOutSlowInEasing))
            }
        }
    }

    // Both images are stacked in one Box and their alphas always sum to 1, which produces the
    // cross-fade.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center
    ) {
        // Previous image (fading out)
        if (previousIndex >= 0) {
            // The previous image is drawn first so that the incoming image is layered on top of
            // it.
            Image(
                painter = painterResource(images[previousIndex]),
                contentDescription = "",
                modifier = Modifier
                    .alpha(previousAlpha)
                    .fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }

        // Current image
        Image(
            painter = painterResource(images[currentIndex]),
            contentDescription = "",
            modifier = Modifier
                .alpha(currentAlpha)
                .fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
    }
}

/**
 * Content of the Google button: a spinner while signing in, else the Google icon and label.
 */
@Composable
fun GoogleSignInButtonContent(isLoading: Boolean) {
    // While loading, the spinner replaces both the icon and the label.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(localAppDimens.current.size25),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // A null contentDescription leaves the icon out of accessibility services; the text label
        // next to it carries the meaning.
        Image(
            painter = painterResource(Res.drawable.google_icon),
            contentDescription = null,
            modifier = Modifier.size(localAppDimens.current.size25)
        )
        // A fixed horizontal gap separates the icon from the label inside the button's row.
        Spacer(modifier = Modifier.width(localAppDimens.current.pad16))
        Text(
            text = "Sign in with Google",
            color = Color.White,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
