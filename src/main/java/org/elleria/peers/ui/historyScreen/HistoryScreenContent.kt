/*
 * Composes the top of the history screen: a header row with logo, greeting, the user's name and a
 * profile button, then a numeric invite-code field with status text below it. Every value comes
 * from hoisted State or MutableState holders, so changes to them recompose this UI. Typing updates
 * friendCode. Pressing Done with six digits hands that code, the services and the processing,
 * error and success holders to processInviteCode. isProcessing and showSuccess lock the field, and
 * errorMessage and showSuccess decide which message appears under it.
 */
package org.elleria.peers.ui.historyScreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.NavController

import dev.gitlive.firebase.auth.FirebaseUser

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.errorColor
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.widgets.WidgetManagerInterface

import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.Jua_Regular
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.peerLogo
import peers.composeapp.generated.resources.profile

/**
 * Renders the history screen header and friend invite field. All state is hoisted: this only
 * writes friendCode and inviteErrorMessage itself, and reads the rest to decide what to show.
 */
@Composable
fun HistoryScreenTopBar(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    currentUser: FirebaseUser?,
    analyticsViewModel: AnalyticsViewModel,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    modifier: Modifier,
    navController: NavController,
    username : State<String>,
    screenName: String,
    friendCode: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showSuccess: MutableState<Boolean>,
    inviteErrorMessage: MutableState<String?>,
    iconContent: @Composable () -> Unit,
) {
    // run executes its block once, in place, and adds no layout, so the Column inside is the only
    // root this function emits.
    run {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(localAppDimens.current.pad16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // SpaceBetween on a full-width row pushes the greeting group to the start and the
            // profile button to the end. The inner group is the only place the caller's modifier
            // is applied, with wrapContentHeight chained after it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: Logo, Greeting, and Name
                Row(
                    modifier = modifier.wrapContentHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Logo
                    Image(
                        painter = painterResource(Res.drawable.peerLogo),
                        contentDescription = "peer logo",
                        modifier = Modifier
                            .size(localAppDimens.current.logo50)
                    )

                    // Separates the logo from the greeting text.
                    Spacer(modifier = Modifier.width(localAppDimens.current.small2))

                    // Greeting and Name
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // lineHeight uses the titleMedium size while fontSize uses titleLarge, so
                        // the line box is shorter than the text. This tightens the gap above the
                        // name.
                        Text(
                            text = "Hey peer!",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Jua_Regular)),
                            lineHeight = MaterialTheme.typography.titleMedium.fontSize,
                        )

                        Spacer(modifier = Modifier.height(localAppDimens.current.extraSmall))

                        // Reading username.value here subscribes this composable, so a changed
                        // name recomposes the header.
                        Text(
                            text = username.value,
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Jua_Regular))
                        )
                    }
                }

                // Right side: profile button
                IconButton(
                    onClick = {
                        analyticsViewModel.logEvent("$screenName profile clicked")
                        navController.navigate(NavRoutes.ProfileScreen.route)
                    },
                    modifier = Modifier.size(localAppDimens.current.icon35)
                ) {
                    // The button's icon35 size bounds this image. A tap first logs an event
                    // prefixed with screenName, then navigates to the profile route.
                    Image(painter = painterResource(Res.drawable.profile), contentDescription = "Profile")
                }
            }

            // Vertical gap between the header row and the invite field.
            Spacer(Modifier.height(localAppDimens.current.small1))

            // TextAlign.Center centres the typed digits inside the pill-shaped field.
            val inviteTextFieldStyle = TextStyle(
                color = Color.White,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                textAlign = TextAlign.Center
            )

            // The unfocused border uses the same secondaryLightGray as the background, so the
            // border only shows up as primaryGreen when the field has focus.
            val inviteTextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
                textColor = Color.White,
                backgroundColor = secondaryLightGray,
                cursorColor = primaryGreen,
                focusedBorderColor = primaryGreen,
                unfocusedBorderColor = secondaryLightGray,
            )

            // The argument is a percentage: 50 rounds each corner by half the smaller side, which
            // makes the field a pill.
            val inviteTextFieldShape = RoundedCornerShape(50)
            // The number keyboard is only a hint to the IME. The digit check in onValueChange is
            // what actually restricts input. ImeAction.Done routes the Done key to the onDone
            // handler below.
            val inviteTextFieldKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            )
            // The keyboard is hidden on every Done press, even when nothing is submitted.
            // Submission needs exactly six characters and isProcessing false. For example, "12345"
            // is ignored, while "123456" is submitted, but only if no earlier submission is still
            // marked as processing.
            val inviteTextFieldKeyboardActions = KeyboardActions(
                onDone = {
                    keyboardController?.hide()
                    if (friendCode.value.length == 6 && !isProcessing.value) {
                        // The code goes in as a plain String read at the moment of Done. The
                        // holders go in as objects, so any writes processInviteCode makes to
                        // isProcessing, errorMessage or showSuccess recompose this field and the
                        // messages below.
                        processInviteCode(scope,
                            currentUser,
                            analyticsViewModel,
                            firestoreService,
                            widgetPreferencesRepository,
                            widgetManager,
                            historyViewModel,
                            isProcessing,
                            errorMessage,
                            showSuccess,
                            friendCode.value
                        )
                    }
                }
            )
            // The field is disabled while isProcessing or showSuccess is true, so the code cannot
            // be edited during a submission or after a success.
            OutlinedTextField(
                value = friendCode.value,
                onValueChange = { newValue ->
                    if (newValue.all { it.isDigit() } && newValue.length <= 6) {
                        // An edit is accepted only if every character is a digit and the length is
                        // at most six. Pasting "12a4" or "1234567" is rejected as a whole, and the
                        // field keeps its previous value. An empty string passes, because all is
                        // true on empty input, so clearing the field still works.
                        friendCode.value = newValue
                        // Each accepted edit clears inviteErrorMessage. errorMessage is not
                        // touched here, so its text stays visible until some other code resets it.
                        inviteErrorMessage.value = null
                        // Fires once per accepted edit, so typing a six-digit code logs six
                        // events.
                        analyticsViewModel.logEvent("FriendPopup typing code")
                    }
                },
                modifier = Modifier.padding(vertical = localAppDimens.current.pad16),
                enabled = !isProcessing.value && !showSuccess.value,
                textStyle = inviteTextFieldStyle,
                placeholder = {},
                trailingIcon = iconContent,
                keyboardOptions = inviteTextFieldKeyboardOptions,
                keyboardActions = inviteTextFieldKeyboardActions,
                singleLine = true,
                shape = inviteTextFieldShape,
                colors = inviteTextFieldColors
            )

            // The error line below appears only while errorMessage is non-null.
            Spacer(Modifier.height(localAppDimens.current.extraSmall))

            // Error/Success messages
            errorMessage.value?.let { message ->
                Text(
                    text = message,
                    color = errorColor,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )
            }

            // The success line does not depend on errorMessage, so if both holders are set, both
            // lines appear, error first.
            if (showSuccess.value) {
                // The text is fixed and shows whenever showSuccess is true. The field above is
                // disabled at the same time, so the entered code stays frozen next to this
                // message.
                Text(
                    text = "Friend added successfully!",
                    color = primaryGreen,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
