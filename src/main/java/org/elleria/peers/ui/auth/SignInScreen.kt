/*
 * Draws a sign-in screen and turns two `AuthResult` values into spinners and error text, without
 * calling any authentication code itself. `SignInScreen` keeps only the typed email and password
 * in remembered state. It hands user actions back to the caller through callbacks: sign-in with
 * both strings, Google sign-in, and two navigation targets. The caller must pass back updated
 * results for the loading and error states to change. `AppTextField` and `AppTonalButton` are
 * shared wrappers, and they fix the field colors and the button's loading behaviour used by every
 * form control on the screen.
 */
package org.elleria.peers.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.AuthResult
import org.elleria.peers.theme.LightBlue
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryBlack
import org.elleria.peers.theme.SecondaryLightGray
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_LightItalic
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.peerLogo
import peers.composeapp.generated.resources.Res

/**
 * Email and Google sign-in each take their own `AuthResult`, so one button can show its spinner or
 * error while the other stays as it was. `googleSignInResult` defaults to `AuthResult.None`, which
 * shows neither.
 */
@Composable
fun SignInScreen(
    signInResult: AuthResult,
    googleSignInResult: AuthResult = AuthResult.None,
    onSignIn: (String, String) -> Unit,
    onGoogleSignIn: () -> Unit,
    onNavigateToSignUp: () -> Unit,
    onNavigateToResetPassword: () -> Unit
) {
    // Only the Google button reads this flag, so a pending Google sign-in does not block the email
    // form.
    val isGoogleLoading = googleSignInResult is AuthResult.Loading
    // The Google error always carries the "Sign in failed: " prefix; an exception with a null
    // message becomes "Sign in failed: An error occurred".
    val googleError = (googleSignInResult as? AuthResult.Error)?.let { "Sign in failed: ${it.exception.message ?: "An error occurred"}" }
    // `remember` keeps the typed text across recompositions, but the text is lost once this
    // composable leaves the composition.
    var userName by remember { mutableStateOf("") }
    var userPassword by remember { mutableStateOf("") }
    val isLoading = signInResult is AuthResult.Loading
    // Three cases: an `Error` with message "Bad password" gives "Bad password"; an `Error` whose
    // exception message is null gives "An error occurred"; any other result gives null, which
    // hides the error text. Unlike the Google error, no prefix is added here.
    val errorMessage = (signInResult as? AuthResult.Error)?.exception?.message ?: if (signInResult is AuthResult.Error) "An error occurred" else null

    // The black outer background shows around the rounded top corners of the gray sheet drawn
    // further down.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PrimaryBlack)
    ) {
        // The header takes its natural height, and the middle section's `weight(1f)` then claims
        // all remaining height.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // TOP SECTION: Top Header

            (
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PrimaryBlack)
                        .padding(LocalAppDimens.current.pad16)
                        .padding(vertical = LocalAppDimens.current.vertical50)
                ) {
                    // `SpaceBetween` pushes the text column to the left edge and the logo to the
                    // right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Column(
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Peers",
                                color = androidx.compose.ui.graphics.Color.White,
                                fontSize = MaterialTheme.typography.displayLarge.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                            )

                            Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))

                            // The explicit newline fixes where the tagline wraps, whatever the
                            // screen width.
                            Text(
                                text = "Your loved one's on your\nhomescreen",
                                color = androidx.compose.ui.graphics.Color.White,
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic))
                            )
                        }
                        Image(
                            painter = painterResource(Res.drawable.peerLogo),
                            contentDescription = "Peers Logo",
                            modifier = Modifier
                                .size(LocalAppDimens.current.logo100)
                        )
                    }
                }
            )

            // MIDDLE SECTION: Fill Max
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // This plain Box comes before the `LazyColumn` inside the same parent, so it is
                // drawn underneath as the sheet background. `clip` runs before `background`, so
                // the gray fill is cut to the rounded top corners.
                Box(
                    modifier = Modifier
                        // Only the top corners are rounded
                        .fillMaxSize()
                        .clip(RoundedCornerShape(topStart = 25.dp, topEnd = 25.dp))
                        .background(SecondaryLightGray)
                )
                // A lazy list lets the form scroll when its items are taller than the space left
                // under the header.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16)
                        .padding(vertical = LocalAppDimens.current.vertical25)
                ) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = "Sign In",
                                color = PrimaryBlack,
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                            )
                        }
                    }


                    // When `errorMessage` is null this Row has no children and takes no height, so
                    // the fields move up.
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            errorMessage?.let { msg ->
                                Text(
                                    text = msg,
                                    color = androidx.compose.ui.graphics.Color(0xFF4299E1),
                                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                    modifier = Modifier.padding(vertical = LocalAppDimens.current.vertical25)
                                )
                            }
                        }

                        Row {
                            // Whatever is typed under "Email Address" is stored in `userName` and
                            // sent as the first argument of `onSignIn`.
                            AppTextField(
                                value = userName,
                                onValueChange = { userName = it },
                                label = "Email Address",
                                modifier = Modifier.width(280.dp),
                                cShape = RoundedCornerShape(50.dp),
                            )
                        }
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))

                        Row {

                            // `PasswordVisualTransformation` only masks what is drawn;
                            // `userPassword` still holds the raw text passed to `onSignIn`.
                            AppTextField(
                                value = userPassword,
                                onValueChange = { userPassword = it },
                                label = "Password",
                                modifier = Modifier.width(280.dp),
                                cShape = RoundedCornerShape(50.dp),
                                visualTransformation = PasswordVisualTransformation(),
                            )
                        }
                    }

                    item {


                        Row {
                            Column {

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // The click target is the Box wrapped around the text, so only
                                    // the text's own bounds respond to taps.
                                    Box(
                                        modifier = Modifier
                                            .clickable { onNavigateToResetPassword() }

                                    ) {
                                        Text(
                                            text = "Forgot Password",
                                            color = PrimaryBlack,
                                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                            fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic))
                                        )
                                    }
                                }

                                Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical10))


                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // The button needs both fields non-blank: a password of only
                                    // spaces keeps it disabled. It is also disabled while
                                    // `isLoading`. The values go to `onSignIn` untrimmed, exactly
                                    // as typed.
                                    AppTonalButton(
                                        onClick = { onSignIn(userName, userPassword) },
                                        text = "Sign In",
                                        isLoading = isLoading,
                                        enabled = userName.isNotBlank() && userPassword.isNotBlank(),
                                        modifier = Modifier.width(180.dp)
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Don't have an account? ",
                                color = PrimaryBlack,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic)),
                            )
                            // Only the "SIGN UP" text is clickable; the prefix sentence next to it
                            // is not.
                            Text(
                                text = "SIGN UP",
                                color = LightBlue,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                                modifier = Modifier.clickable { onNavigateToSignUp() }
                            )
                        }
                    }





                    item {

                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical10))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both dividers have `weight(1f)`, so they split the leftover row
                            // width equally and keep the label centered between them.
                            Divider(
                                modifier = Modifier
                                    .width(50.dp)
                                    .weight(1f),
                                color = PrimaryBlack,
                                thickness = androidx.compose.ui.unit.Dp.Hairline

                            )

                            Text(
                                text = "Or Continue With",
                                modifier = Modifier.padding(horizontal = LocalAppDimens.current.horizontal10),
                                color = PrimaryBlack,
                                fontSize = MaterialTheme.typography.labelMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                            )

                            Divider(
                                modifier = Modifier
                                    .width(50.dp)
                                    .weight(1f),
                                color = PrimaryBlack,
                                thickness = androidx.compose.ui.unit.Dp.Hairline
                            )
                        }
                    }


                    item {
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                        Row {
                            // This button is disabled only by `isGoogleLoading`, never by blank
                            // fields or by a pending email sign-in.
                            AppTonalButton(
                                onClick = onGoogleSignIn,
                                text = "Sign in With Google",
                                containerColor = PrimaryBlack,
                                contentColor = Color.White,
                                leadingIcon = { Icon(Icons.Default.Star, null, tint = Color.White) },
                                isLoading = isGoogleLoading,
                                modifier = Modifier.width(260.dp)
                            )
                        }
                        // The Google error appears directly under the Google button, inside the
                        // same list item, with an 8dp gap above it.
                        googleError?.let { msg ->
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = msg,
                                color = androidx.compose.ui.graphics.Color(0xFF4299E1),
                                fontSize = MaterialTheme.typography.labelMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps `OutlinedTextField` as a single-line input with this screen's border, text and cursor
 * colors; the caller supplies the shape and any masking.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    cShape: Shape = RoundedCornerShape(50.dp),
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        visualTransformation = visualTransformation,
        singleLine = true,
        shape = cShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = PrimaryBlack,
            unfocusedTextColor = PrimaryBlack,
            cursorColor = PrimaryBlack,
            focusedBorderColor = PrimaryBlack,
            unfocusedBorderColor = Color.Gray,
        )
    )
}

/**
 * A spinner takes the label's place while loading, and the button is disabled meanwhile.
 */
@Composable
fun AppTonalButton(
    onClick: () -> Unit,
    text: String,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    containerColor: Color = PrimaryBlack,
    contentColor: Color = Color.White,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // `filledTonalButtonColors` sets only the enabled container and content colors. While
    // disabled, including while loading, the button uses Material's default disabled colors, not
    // `containerColor`.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !isLoading,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        )
    ) {
        // The spinner takes the place of both the label and any leading icon, and it is drawn in
        // `contentColor` rather than the disabled content color.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(LocalAppDimens.current.size25),
                color = contentColor,
                strokeWidth = 2.dp
            )
        } else {
            // The 8dp spacer is added only together with an icon, so buttons without an icon have
            // no leading gap.
            leadingIcon?.let {
                it()
                Spacer(modifier = Modifier.width(8.dp))
            }
            // `LocalContentColor` is provided by the button, so the label follows the button's
            // enabled and disabled content color instead of always using `contentColor`.
            Text(
                text = text,
                color = LocalContentColor.current,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
            )
        }
    }
}
