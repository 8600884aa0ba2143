/*
 * Renders the screen where the user picks a username and passes it to the view model. Each edit
 * trims the text, marks the user as typing and clears the last availability answer. Two effects
 * share the timing. One clears the typing flag a second after it turns on. The other, keyed on the
 * text and that flag, waits a further 500 ms once typing is off and then asks the view model to
 * check availability. The availability and save results come back as collected state flows and
 * choose the field's trailing icon, the error lines and whether the button is enabled. A Success
 * save result resets the view model's save state before the navigation callback runs.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.UsernameAvailabilityResult
import org.elleria.peers.models.UsernameResult
import org.elleria.peers.theme.errorColor
import org.elleria.peers.theme.getResponsiveTypography
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_LightItalic
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Nunito_SemiBold
import peers.composeapp.generated.resources.peerLogo

/**
 * Username setup screen with:
 * - Real-time username availability checking with debouncing
 * - Visual feedback for availability status (green/red check/close icons)
 * - Automatic navigation on successful username setup
 */
@Composable
fun UsernameScreen(
    viewModel: AuthViewModel,
    onUsernameSet: () -> Unit,
) {
    // Runs on every recomposition, not just the first, so it prints again each time a keystroke or
    // a collected result changes state.
    println("DEBUG: UsernameScreen - Composable entered")
    val responsiveTypography = getResponsiveTypography()

    // Both values are held with remember, so they survive recomposition but start over, with empty
    // text and not typing, whenever the screen leaves and re-enters composition.
    var username by remember { mutableStateOf("") }
    // Stays true from an edit until the timer effect at the end of the function clears it. While
    // it is true the availability effect does nothing, which is what holds the check back during
    // typing.
    var isTyping by remember { mutableStateOf(false) }

    // Observe availability and set username results from ViewModel
    val availabilityResult by viewModel.usernameAvailabilityResult.collectAsState()
    // Each new emission from either flow recomposes the screen, which re-evaluates the icon, the
    // messages and the button state below.
    val setUsernameResult by viewModel.setUsernameResult.collectAsState()

    // Debounced username availability checking
    LaunchedEffect(username, isTyping) {
        // Because username and isTyping are both keys, any change to either cancels this block
        // mid-delay and starts it again, so a check goes out only once the pair has stayed
        // unchanged for 500 ms with isTyping false. Example: a keystroke at 0 ms turns the flag
        // on, the timer effect clears it at 1000 ms, and with no further edits the check runs at
        // about 1500 ms. An empty username never triggers a check.
        if (username.isNotEmpty() && !isTyping) {
            delay(500) // Wait 500ms after user stops typing
            println("DEBUG: UsernameScreen - Checking availability for username: $username")
            viewModel.checkUsernameAvailability(username)
        }
    }

    // Handle successful username setup - navigate to main app
    LaunchedEffect(setUsernameResult) {
        // Keyed on the save result, so this block runs once per distinct value. Loading and Error
        // only log here; the Error text is drawn further down in the layout.
        println("DEBUG: UsernameScreen - Username set result: $setUsernameResult")
        if (setUsernameResult is UsernameResult.Success) {
            println("DEBUG: UsernameScreen - Username set successfully, calling onUsernameSet")
            // Reset first, or the next account to reach this screen would skip it at once.
            viewModel.resetSetUsernameState()
            onUsernameSet()
        }
    }

    // Black full-screen backdrop. The Column inside stacks a header of natural height over a panel
    // that takes the rest of the height.
    Box(
        modifier = Modifier.fillMaxSize().background(primaryBlack),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header section
            Box(modifier = Modifier.fillMaxWidth().background(primaryBlack).padding(localAppDimens.current.pad16), contentAlignment = Alignment.TopStart) {
                // SpaceBetween pushes the title block to the left edge and the logo to the right
                // edge of the padded header.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                        Text(text = "Peers", color = Color.White, fontSize = MaterialTheme.typography.displayLarge.fontSize, fontFamily = FontFamily(Font(Res.font.Nunito_Medium)))
                        Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))
                        Text(text = "Your loved one's on your\nhomescreen", color = Color.White, fontSize = MaterialTheme.typography.headlineSmall.fontSize, fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic)))
                    }
                    Image(painter = painterResource(Res.drawable.peerLogo), contentDescription = "Peers Logo", modifier = Modifier.size(localAppDimens.current.logo100))
                }
            }

            // weight(1f) gives this panel all the height the header leaves over. Inside it, the
            // clipped gray box is drawn first and the Column is stacked on top, so only the
            // background gets the rounded top corners.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Background with shape
                Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 25.dp, topEnd = 25.dp)).background(secondaryLightGray))

                // Content on top of the Box
                Column(
                    modifier = Modifier.fillMaxSize().padding(localAppDimens.current.pad16).padding(vertical = localAppDimens.current.vertical25),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Username",
                        modifier = Modifier.align(Alignment.Start).padding(bottom = localAppDimens.current.small1),
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
                    )

                    // Username input field with availability indicator
                    OutlinedTextField(
                        value = username,
                        onValueChange = { newValue ->
                            // Trim leading and trailing whitespace, spaces, and new line
                            val trimmedValue = newValue.trimStart().trimEnd()
                            if (trimmedValue != username || newValue != trimmedValue) {
                                // Also reached when only whitespace was added at either end.
                                // Typing a space after "abc" gives newValue "abc " and trimmed
                                // "abc", so username stays "abc" but the flag and the availability
                                // reset still run. Only the ends are trimmed, so inner spaces are
                                // kept, and a pasted " bob\n" becomes "bob".
                                username = trimmedValue
                                // Setting the flag while it is already true does not change the
                                // timer effect's key. That timer keeps counting from when the flag
                                // last turned on, not from this keystroke.
                                isTyping = true
                                // Reset availability state when user starts typing
                                viewModel.resetUsernameAvailabilityState()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(bottom = localAppDimens.current.pad16),
                        readOnly = false,
                        label = {
                            Text(
                                text = "Username",
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                            )
                        },
                        placeholder = {
                            Text(
                                text = "Enter your username",
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                            )
                        },
                        trailingIcon = {
                            when (availabilityResult) {
                                is UsernameAvailabilityResult.Available -> {
                                    // The icon follows the latest availability result. Any result
                                    // not matched by these branches falls to the empty else and
                                    // leaves the slot blank.
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = "Username available",
                                        tint = primaryGreen
                                    )
                                }
                                is UsernameAvailabilityResult.Unavailable -> {
                                    // A taken name shows a cross in errorColor, and the reason
                                    // text is drawn below the field.
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Username unavailable",
                                        tint = errorColor
                                    )
                                }
                                is UsernameAvailabilityResult.Invalid -> {
                                    // Invalid gets the same cross as Unavailable but tinted plain
                                    // red, while its message below uses errorColor.
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Username invalid",
                                        tint = Color.Red
                                    )
                                }
                                is UsernameAvailabilityResult.Loading -> {
                                    // Shown while the view model reports the check in progress,
                                    // sized to fit the trailing icon slot.
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(localAppDimens.current.size25),
                                        color = primaryGreen,
                                        strokeWidth = 2.dp
                                    )
                                }

                                else -> {}
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            cursorColor = primaryGreen,
                            selectionColors = TextSelectionColors(
                                handleColor = primaryGreen,
                                backgroundColor = primaryGreen.copy(alpha = 0.6f)
                            ),
                            // Border colors
                            focusedBorderColor = Color.White,
                            unfocusedBorderColor = Color.Gray,
                        ),
                    )

                    // Message for an unavailable or invalid username
                    if (availabilityResult is UsernameAvailabilityResult.Unavailable) {
                        // availabilityResult is a delegated local, so Kotlin cannot smart-cast it
                        // after the is-check. The explicit cast cannot fail here because this
                        // branch has just checked the type.
                        val message = (availabilityResult as UsernameAvailabilityResult.Unavailable).message
                        Text(
                            text = message,
                            modifier = Modifier.padding(bottom = localAppDimens.current.pad16),
                            color = errorColor,
                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                        )
                    } else if (availabilityResult is UsernameAvailabilityResult.Invalid) {
                        // The branches are exclusive, so at most one availability message shows at
                        // a time. Each shows the message text carried by the view model's result.
                        val message = (availabilityResult as UsernameAvailabilityResult.Invalid).message
                        Text(
                            text = message,
                            modifier = Modifier.padding(bottom = localAppDimens.current.pad16),
                            color = errorColor,
                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                        )
                    }

                    // Error message for username set failure
                    if (setUsernameResult is UsernameResult.Error) {
                        // Uses the same delegated-property cast as above. This save error can
                        // appear together with an availability message, since the two results come
                        // from separate flows.
                        val message = (setUsernameResult as UsernameResult.Error).message
                        Text(
                            text = message,
                            modifier = Modifier.padding(bottom = localAppDimens.current.pad16),
                            color = errorColor,
                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                        )
                    }

                    // Continue button for username setup
                    Spacer(modifier = Modifier.height(localAppDimens.current.pad16))

                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // enabled already requires an Available result, a save that is not Loading
                        // and a non-blank name. The click repeats the first and last checks before
                        // submitting. Clearing isTyping here restarts the availability effect only
                        // if the flag was still set, since assigning an unchanged value does not
                        // change its key.
                        Button(
                            onClick = {
                                isTyping = false
                                if (availabilityResult is UsernameAvailabilityResult.Available) {
                                    val trimmedUsername = username.trim()
                                    if (trimmedUsername.isNotEmpty()) {
                                        // The outcome comes back through setUsernameResult. While
                                        // that is Loading the button is disabled, which blocks a
                                        // second submit.
                                        viewModel.setUsername(trimmedUsername)
                                    }
                                }
                            },
                            modifier = Modifier.height(localAppDimens.current.height50),
                            enabled = availabilityResult is UsernameAvailabilityResult.Available &&
                                     setUsernameResult !is UsernameResult.Loading &&
                                     username.trim().isNotEmpty(),
                            shape = RoundedCornerShape(
                                topStart = 10.dp,
                                topEnd = 0.dp,
                                bottomEnd = 10.dp,
                                bottomStart = 0.dp
                            ),
                            colors =
                                ButtonDefaults.buttonColors(
                                    backgroundColor = primaryGreen,
                                    disabledBackgroundColor = Color.LightGray
                                )
                        ) {
                            // The button is disabled during Loading, so this spinner appears over
                            // the LightGray disabled background, not the green one.
                            if (setUsernameResult is UsernameResult.Loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(localAppDimens.current.size25),
                                    color = primaryGreen,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = "Peer Me",
                                    color = Color.Black,
                                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                                )
                            }
                        }
                    }


                    Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))

                    // Helper text for username requirements
                    Text(
                        text = "Username requirements:",
                        modifier = Modifier.padding(bottom = localAppDimens.current.small1),
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                    )

                    // These rules appear only as text, and nothing on this screen checks length or
                    // characters. Any rejection reaches the user only through the view model's
                    // Invalid or Unavailable result.
                    Text(
                        text = "• 3-8 characters long\n• Letters, numbers, and underscores only",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        lineHeight = MaterialTheme.typography.headlineMedium.fontSize
                    )
                }
            }
        }
    }

    // Reset typing state after user stops typing
    LaunchedEffect(isTyping) {
        // Keyed only on isTyping, this block starts when the flag turns true and clears it after
        // 1000 ms unless a change to the flag cancels it first. Clearing the flag is what lets the
        // availability effect above start its 500 ms wait.
        if (isTyping) {
            delay(1000) // Reset typing state after 1 second
            isTyping = false
        }
    }
}
