/*
 * Shows the screen where a user asks for a password reset link: a black header with the app name,
 * a tagline and a logo, then a light-gray panel with the form. The caller owns the request: it
 * passes in the current ResetPasswordResult and gets the typed email back through onResetPassword.
 * The screen keeps only the email text itself and works out everything else from the result on
 * each recomposition. On success the form is replaced by a confirmation card. On loading or error
 * the form stays on screen, and the send button and error line change to match.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.ResetPasswordResult
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Nunito_LightItalic
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Nunito_SemiBold
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.peerLogo

/**
 * Used only to color the progress spinner that takes the place of the send button's label while a
 * request is loading.
 */
private val DarkButtonText = Color(0xFF000000)

/**
 * Renders one of two bodies under a fixed header, chosen by resetPasswordResult. Both callbacks
 * are only called from click handlers, never during composition, so the caller can safely update
 * its state inside them.
 */
@Composable
fun ResetPasswordScreen(
    resetPasswordResult: ResetPasswordResult,
    onResetPassword: (email: String) -> Unit,
    onNavigateToSignIn: () -> Unit
) {
    // Remembered at the top of the function rather than inside a list item. The typed address
    // therefore survives while the success card is shown and is still in the field if the result
    // later changes back. It is not kept across configuration changes.
    var email by remember { mutableStateOf("") }
    // The three flags below are derived afresh from the result on every recomposition, so the
    // screen never holds a copy of the request state. For any result that is not Success, Error or
    // Loading, the form shows with no error line and the button is enabled whenever the email is
    // not blank.
    val isSuccess = resetPasswordResult is ResetPasswordResult.Success
    // Falls back to a fixed text when the exception has no message, so an Error result always
    // produces a line to show, never an empty one.
    val errorMessage = if (resetPasswordResult is ResetPasswordResult.Error) {
        resetPasswordResult.exception.message ?: "An error occurred"
    } else {
        null
    }
    // Used both to disable the send button and to swap its label for a spinner, which stops repeat
    // taps while a request is in flight.
    val isLoading = resetPasswordResult is ResetPasswordResult.Loading

    // The outer Box paints the whole screen black, so the rounded top corners of the gray panel
    // below show black behind them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(primaryBlack)
    ) {
        // The header takes its natural height and the content Box below uses weight(1f) to fill
        // whatever height is left.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(primaryBlack)
                    .padding(LocalAppDimens.current.pad16)
                    .padding(vertical = LocalAppDimens.current.vertical50),
                contentAlignment = Alignment.TopStart
            ) {
                // SpaceBetween pushes the text column to the start edge and the logo to the end
                // edge. The header Box pads by pad16 on every side and then adds vertical50 above
                // and below, so its top inset is pad16 plus vertical50.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Peers",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.displayLarge.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                        )
                        // The two lines of the tagline come from the embedded newline, not from
                        // wrapping.
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                        Text(
                            text = "Your loved one's on your\nhomescreen",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic))
                        )
                    }
                    // The logo has a fixed size from the app dimensions, so a long title or
                    // tagline takes space only from the text column.
                    Image(
                        painter = painterResource(Res.drawable.peerLogo),
                        contentDescription = "Peers Logo",
                        modifier = Modifier.size(LocalAppDimens.current.logo100)
                    )
                }
            }
            
            // Content section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Background
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(topStart = 25.dp, topEnd = 25.dp))
                        .background(secondaryLightGray)
                )

                // Form content
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16)
                        .padding(vertical = LocalAppDimens.current.vertical25)
                ) {
                    // The title block is the first list item in both branches, so it stays put
                    // when the body switches between the form and the confirmation.
                    item {
                        Text(
                            text = "Reset Password",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                        )
                        Spacer(modifier = Modifier.height(LocalAppDimens.current.height20))
                        Text(
                            text = "Don't worry, noone's perfect!",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic))
                        )
                    }

                    // On success the whole input form is dropped. The user can only go back to
                    // sign-in, and cannot send another request from this screen.
                    if (isSuccess) {
                        item {
                            // The card uses primaryGreen at 10% alpha over the gray panel as a
                            // light tint, with elevation 4.dp lifting it off the panel.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = LocalAppDimens.current.pad16),
                                backgroundColor = primaryGreen.copy(alpha = 0.1f),
                                elevation = 4.dp
                            ) {
                                Text(
                                    text = "Password reset link has been sent to your email. Please check your email and follow the instructions to reset your password.",
                                    modifier = Modifier.padding(LocalAppDimens.current.pad16),
                                    color = Color.White,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                                )
                            }
                            // The same height40 gap is used above the main action button in both
                            // branches, so the button sits in a similar place on either body.
                            Spacer(modifier = Modifier.height(LocalAppDimens.current.height40))
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The button calls the same callback as the "Remember your
                                // Password?" link in the form. The corner shape rounds only
                                // top-start and bottom-end by 10.dp and leaves the other two
                                // square, the same shape as the send button.
                                Button(
                                    onClick = onNavigateToSignIn,
                                    modifier = Modifier.height(LocalAppDimens.current.height50),
                                    shape = RoundedCornerShape(
                                        topStart = 10.dp,
                                        topEnd = 0.dp,
                                        bottomEnd = 10.dp,
                                        bottomStart = 0.dp
                                    ),
                                    colors = ButtonDefaults.buttonColors(
                                        backgroundColor = primaryGreen
                                    )
                                ) {
                                    Text(
                                        text = "Back to Sign In",
                                        modifier = Modifier.padding(horizontal = LocalAppDimens.current.small2),
                                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                                    )
                                }
                            }
                        }
                    } else {
                        // The field and its error line share one list item, so the error always
                        // appears directly under the field and scrolls with it.
                        item {
                            // The field keeps no validation of its own. It writes every keystroke
                            // into email, and that value drives both the button's enabled state
                            // and the argument passed on send. Only the button below calls
                            // onResetPassword, because the field sets no keyboard actions.
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = LocalAppDimens.current.pad16),
                                label = {
                                    Text(
                                        text = "Enter your email address",
                                        color = Color.White,
                                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                                    )
                                },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Done
                                ),
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    unfocusedBorderColor = Color.Gray,
                                    focusedBorderColor = Color.White,
                                    focusedTextColor = Color.White,
                                    cursorColor = primaryGreen,
                                    selectionColors = TextSelectionColors(
                                        handleColor = primaryGreen,
                                        backgroundColor = primaryGreen.copy(alpha = 0.6f)
                                    ),
                                )
                            )
                            
                            // Shown for as long as the result stays Error, even while the user
                            // edits the address. It goes away only when the caller passes a
                            // different result.
                            if (errorMessage != null) {
                                Text(
                                    text = errorMessage,
                                    color = Color.Red,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold)),
                                    modifier = Modifier.padding(vertical = LocalAppDimens.current.small1)
                                )
                            }
                        }

                        // Holds the sign-in link, the send button and the spacing around them.
                        // They stay together and show only while the form is visible.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Lets the user leave without sending a request. It goes through
                                // the same callback as the success button.
                                TextButton(onClick = onNavigateToSignIn) {
                                    Text(
                                        text = "Remember your Password?",
                                        color = Color.White,
                                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                        fontFamily = FontFamily(Font(Res.font.Nunito_SemiBold))
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(LocalAppDimens.current.height40))
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                Button(
                                    onClick = { onResetPassword(email) },
                                    modifier = Modifier.height(LocalAppDimens.current.height50),
                                    enabled = !isLoading && email.isNotBlank(),
                                    shape = RoundedCornerShape(
                                        topStart = 10.dp,
                                        topEnd = 0.dp,
                                        bottomEnd = 10.dp,
                                        bottomStart = 0.dp
                                    ),
                                    colors = ButtonDefaults.buttonColors(
                                        backgroundColor = primaryGreen,
                                        disabledBackgroundColor = secondaryLightGray,
                                    )
                                ) {
                                    // The spinner replaces the label inside the same fixed-height
                                    // button, so the button keeps its height and the layout does
                                    // not jump while loading.
                                    if (isLoading) {
                                        CircularProgressIndicator(
                                            color = DarkButtonText
                                        )
                                    } else {
                                        Text(
                                            text = "Send Reset Link",
                                            modifier = Modifier.padding(horizontal = LocalAppDimens.current.small2),
                                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                            fontWeight = FontWeight.Medium,
                                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                                        )
                                    }
                                }
                            }
                            // Adds room after the last item so the button can scroll clear of the
                            // panel's bottom edge.
                            Spacer(modifier = Modifier.height(LocalAppDimens.current.height40))
                        }
                    }
                }
            }
        }
    }
}
