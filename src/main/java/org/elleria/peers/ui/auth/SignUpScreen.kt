/*
 * Builds the sign-up screen, with a dark title banner on top and a light gray, top-rounded panel
 * below it that holds a scrolling list of the form sections. The three text fields keep their own
 * state here, and the same MutableState holders are handed to both the fields item and the buttons
 * item, so both read and write the same values. Sign-up and Google sign-in progress come only from
 * the AuthResult arguments: each one is turned into a loading flag and an optional error string on
 * every recomposition. The callbacks are passed straight down to the items that trigger them.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.AuthResult
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.secondaryLightGray
import peers.composeapp.generated.resources.Nunito_Light
import peers.composeapp.generated.resources.Nunito_LightItalic
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.peerLogo
import peers.composeapp.generated.resources.Res

private val DarkButtonText = Color(0xFF000000)

/**
 * Holds no auth state of its own. For example, when the caller passes signUpResult as Loading,
 * isLoading becomes true and is forwarded to the buttons. The screen keeps showing that until the
 * caller supplies a different result.
 */
@Composable
fun SignUpScreen(
    signUpResult: AuthResult,
    googleSignInResult: AuthResult = AuthResult.None,
    onSignUp: (String, String) -> Unit,
    onGoogleSignIn: () -> Unit,
    onNavigateToSignIn: () -> Unit
) {
    // remember keeps the typed text across recompositions. Because this is not rememberSaveable,
    // the text is lost when the composable leaves the composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // Two empty passwords count as matching, since "" == "" is true.
    val passwordsMatch = password.value == confirmPassword.value
    // The mismatch message waits until confirmation text exists. With password "abc" and confirm
    // "", the result is null; with confirm "ab", the message appears.
    val mismatchError =
        if (confirmPassword.value.isNotEmpty() && !passwordsMatch) {
            "Passwords do not match"
        } else {
            null
        }

    // An Error whose exception has a null message still produces text, through the generic
    // fallback.
    val errorMessage = if (signUpResult is AuthResult.Error) {
        signUpResult.exception.message ?: "An error occurred"
    } else {
        null
    }

    val isLoading = signUpResult is AuthResult.Loading
    val isGoogleLoading = googleSignInResult is AuthResult.Loading
    // The safe cast gives null for None, Loading or any non-Error result, so the Google error text
    // exists only for Error. It is prefixed with "Sign up failed:".
    val googleSignInError = (googleSignInResult as? AuthResult.Error)?.let {
        "Sign up failed: ${it.exception.message ?: "An error occurred"}"
    }

    // Paints primaryBlack across the whole screen, behind the Column and its header.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(primaryBlack)
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The two padding calls stack: pad16 on every side, then vertical50 added again on top and
        // bottom. The vertical inset is therefore the sum of both.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(primaryBlack)
                .padding(localAppDimens.current.pad16)
                .padding(vertical = localAppDimens.current.vertical50)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Peers",
                        fontSize = MaterialTheme.typography.displayLarge.fontSize,
                        color = Color.White,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
                    )
                    Spacer(Modifier.height(localAppDimens.current.vertical25))
                    Text(
                        "Your loved one's on your\nhomescreen",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_LightItalic))
                    )
                }
                Image(
                    painter = painterResource(Res.drawable.peerLogo),
                    contentDescription = "Peers Logo",
                    modifier = Modifier.size(localAppDimens.current.logo100)
                )
            }
        }

        // weight(1f) gives this box all the height the Column has left after the header is
        // measured.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Declared before the LazyColumn, so it is drawn underneath it as the background. Only
            // the top two corners are rounded.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(
                        RoundedCornerShape(
                            topStart = 25.dp,
                            topEnd = 25.dp
                        )
                    )
                    .background(secondaryLightGray)
            )
            // The padding also stacks here: pad16 all round, plus vertical25 on top and bottom,
            // inside the gray panel.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(localAppDimens.current.pad16)
                    .padding(vertical = localAppDimens.current.vertical25),
            ) {
                // Passes the enclosing BoxScope of the weighted panel, not the LazyItemScope.
                item { SignUpHeader(this@Box) }

                // Gets the mismatch message and the sign-up error as separate values. Either one
                // can be null independently.
                item {
                    SignUpFields(
                        passwordError = mismatchError,
                        errorMessage = errorMessage,
                        email = email,
                        password = password,
                        confirmPassword = confirmPassword
                    )
                }

                item {
                    // passwordsMatch and isLoading are the values computed in this composition, so
                    // they change as the user types or as signUpResult changes.
                    SignUpButtons(
                        onNavigateToSignIn = onNavigateToSignIn,
                        onSignUp = onSignUp,
                        isLoading = isLoading,
                        passwordsMatch = passwordsMatch,
                        emailDelegate = email,
                        passwordDelegate = password,
                        confirmPasswordDelegate = confirmPassword
                    )
                }

                item { SignUpDivider() }

                item {
                    SignUpFooter(
                        isGoogleLoading = isGoogleLoading,
                        onGoogleSignIn = onGoogleSignIn,
                        error = googleSignInError
                    )
                }
            }
        }
    }
    }
}

// "OR" divider between two thin lines, followed by vertical spacing
@Composable
internal fun LazyItemScope.SignUpDivider() {
    // The two lines each take weight(1f), so they split whatever width the "OR" text leaves over
    // equally on its left and right.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Center,
    ) {
      Box(
        modifier = Modifier.height(1.dp).weight(1f).align(Alignment.CenterVertically).background(Color.White.copy(alpha = 0.3f)),
      )
      Text(
        text = "OR",
        modifier = Modifier.padding(horizontal = LocalAppDimens.current.small1),
        color = Color.White.copy(alpha = 0.3f),
        fontSize = MaterialTheme.typography.headlineLarge.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Light)),
      )
      Box(
        modifier = Modifier.height(1.dp).weight(1f).align(Alignment.CenterVertically).background(Color.White.copy(alpha = 0.3f)),
      )
    }
    // Adds vertical space after the divider row, inside the same list item.
    Spacer(modifier = Modifier.height(LocalAppDimens.current.height50))
}

/**
 * Google sign-in below the divider, with the Google error under it.
 */
@Composable
internal fun LazyItemScope.SignUpFooter(
    isGoogleLoading: Boolean,
    onGoogleSignIn: () -> Unit,
    error: String?,
) {
    // The button is disabled while Google sign-in is loading, so onGoogleSignIn cannot fire again
    // until the result changes. RoundedCornerShape(50) means 50 percent corners, which gives a
    // pill shape.
    Button(
        onClick = onGoogleSignIn,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isGoogleLoading,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color(0xFF131314),
            disabledBackgroundColor = secondaryLightGray,
        )
    ) {
        // The content gets the same loading flag that disables the button.
        GoogleSignInButtonContent(isLoading = isGoogleLoading)
    }
    // Nothing is emitted when error is null, so the footer takes only the button's height.
    error?.let {
        Text(
            text = it,
            modifier = Modifier.padding(vertical = localAppDimens.current.small1),
            color = Color.Red,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}
