/*
 * Renders a bottom-sheet body with two halves: one for entering a friend's invite code, and one
 * for sharing the user's own code through WhatsApp or a generic share icon, followed by a single
 * button that either submits the code or skips. All screen state arrives as MutableState holders
 * owned by the caller, so this composable reads them and writes them back rather than keeping its
 * own. Typing writes inviteCode and clears stale error and success messages. Keyboard Done and the
 * main button both submit only when the code is non-blank and no submission is running, and both
 * pass the trimmed value to processInviteCode. Each status message shown under the field logs
 * analytics through a LaunchedEffect keyed on that message.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gitlive.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_Light
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.shareIc
import peers.composeapp.generated.resources.whatsapp

/**
 * Social media sharing and invite code sheet content
 */
@Composable
internal fun ColumnScope.SocialMediaSharingSheetContent(
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    currentUser: FirebaseUser?,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    bottomSheetState: ModalBottomSheetState,
    analyticsViewModel: AnalyticsViewModel,
    onSkipClick: () -> Unit,
    screenName: String,
    inviteCode: MutableState<String>,
    isProcessingInvite: MutableState<Boolean>,
    inviteErrorMessage: MutableState<String?>,
    inviteSuccessMessage: MutableState<String?>,
    widgetUpdateMessage: MutableState<String?>,
    imagePickerViewModel: ImagePickerViewModel,
    generatedInviteCode: MutableState<String?>
) {

    // Modifier order matters here. Padding is applied first, so fillMaxHeight(0.9f) takes 90% of
    // the height left after padding: with 800dp available and 16dp of padding on each side, that
    // is 0.9 × 768 = 691.2dp. Background comes after both, so the padded margin is not painted
    // with the dark color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(localAppDimens.current.pad16)
            .fillMaxHeight(0.9f)
            .background(color = Color(0xFF181818))
    ) {
        // Main content
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Drag handle at the top
            Box(
                modifier = Modifier
                    .background(
                        color = secondaryLightGray,
                        shape = RoundedCornerShape(50)
                    )
                    .height(localAppDimens.current.small1)
                    .width(localAppDimens.current.boxWidth145)
            )

            // The two columns below each have weight(1f), so they split equally whatever height is
            // left after the drag handle, this spacer, the OR row and the main button are
            // measured. The invite-code half and the sharing half therefore always get the same
            // height.
            Spacer(modifier = Modifier.height(localAppDimens.current.pad16))

            // Section 1: Have invite code
            Column(
                modifier = Modifier
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Each font is built with FontFamily(Font(...)) inside composition, so it is
                // looked up again on every recomposition of this block; the same pattern repeats
                // for every Text in this file.
                Text(
                    text = "Have invite code?",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.displaySmall.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(localAppDimens.current.small1))

                Text(
                    text = "Received invite code from your friend?",
                    color = Color.Gray,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )

                // This larger gap separates the headings from the input field; the sharing section
                // uses the same spacing above its icons, so the two halves line up.
                Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))

                // Invite code input
                val inviteCodeTextStyle = TextStyle(
                    fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Bold)),
                    textAlign = TextAlign.Center
                )

                // Only the enabled-state colors are overridden. While isProcessingInvite is true
                // the field is disabled, and the disabled colors fall back to TextFieldDefaults.
                val inviteCodeColors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = Color.White,
                    backgroundColor = Color(0xFF2A2A2A),
                    focusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                    unfocusedBorderColor = Color.Gray.copy(alpha = 0.3f),
                    cursorColor = primaryGreen,
                )

                // The keys list the services, the scope and the sheet state. screenName and the
                // MutableState holders are captured from the composition that created the lambda
                // and are not keys. Their .value is still read only when Done fires, so the guard
                // always sees the current code and processing flag.
                val keyboardActions = remember(
                    analyticsViewModel,
                    keyboardController,
                    coroutineScope,
                    currentUser,
                    firestoreService,
                    widgetPreferencesRepository,
                    widgetManager,
                    historyViewModel,
                    bottomSheetState
                ) {
                    // The event is logged before the guard, so pressing Done with an empty field,
                    // or during processing, is logged too. The keyboard is hidden in every case.
                    KeyboardActions(
                        onDone = {
                            analyticsViewModel.logEvent("$screenName invite code processing")
                            keyboardController?.hide()
                            if (inviteCode.value.isNotBlank() && !isProcessingInvite.value) {
                                // The guard's isNotBlank check means the trimmed value is never
                                // empty: "  AB12 " becomes "AB12", while "   " never gets this
                                // far. The holder itself is passed as well as the trimmed value,
                                // so the callee can read or change the field's text and the flags
                                // it controls.
                                processInviteCode(
                                    coroutineScope = coroutineScope,
                                    currentUser = currentUser,
                                    firestoreService = firestoreService,
                                    widgetPreferencesRepository = widgetPreferencesRepository,
                                    widgetManager = widgetManager,
                                    historyViewModel = historyViewModel,
                                    bottomSheetState = bottomSheetState,
                                    analyticsViewModel = analyticsViewModel,
                                    screenName = screenName,
                                    isProcessingInvite = isProcessingInvite,
                                    inviteErrorMessage = inviteErrorMessage,
                                    inviteSuccessMessage = inviteSuccessMessage,
                                    widgetUpdateMessage = widgetUpdateMessage,
                                    inviteCode = inviteCode,
                                    inviteValue = inviteCode.value.trim()
                                )
                            }
                        }
                    )
                }

                // This is keyed only on analyticsViewModel, so one lambda is reused across
                // recompositions and the field does not receive a new callback on every keystroke.
                // It logs one event per value change, so typing a six-character code logs six
                // events.
                val onValueChange = remember(analyticsViewModel) {
                    { newValue: String ->
                        analyticsViewModel.logEvent("$screenName Entering invite code")
                        // OutlinedTextField shows inviteCode.value, so the typed text only appears
                        // once this holder is written. Dropping this line would leave the field
                        // unchanged as the user types.
                        inviteCode.value = newValue
                        // Clear any previous messages when user starts typing
                        if (inviteErrorMessage.value != null || inviteSuccessMessage.value != null) {
                            // Clearing both holders removes the red and green texts below on the
                            // first keystroke after a result. widgetUpdateMessage is not cleared
                            // here, so a widget status stays visible while the user types a new
                            // code.
                            inviteErrorMessage.value = null
                            // The guard above means these holders are written only when something
                            // is actually shown, so plain typing with no message on screen writes
                            // nothing extra.
                            inviteSuccessMessage.value = null
                        }
                    }
                }

                // With singleLine and ImeAction.Done, the keyboard's action key triggers onDone
                // above instead of inserting a newline. The field is disabled while
                // isProcessingInvite is true, which stops edits during a submission.
                OutlinedTextField(
                    value = inviteCode.value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .width(localAppDimens.current.width200),
                    placeholder = {
                    },
                    textStyle = inviteCodeTextStyle,
                    singleLine = true,
                    enabled = !isProcessingInvite.value,
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = keyboardActions,
                    shape = RoundedCornerShape(50), // Rounded corners
                    colors = inviteCodeColors,
                )

                // This gap is always present, even when no message follows, so the field does not
                // shift when a message appears.
                Spacer(modifier = Modifier.height(localAppDimens.current.small1))

                // Show error message
                if (inviteErrorMessage.value != null) {
                    // The enclosing null check ensures !! succeeds in this composition. Copying
                    // the value to a local makes the effect key and the displayed text the same
                    // string.
                    val errorMsg = inviteErrorMessage.value!!
                    // This call runs in an effect keyed on the message, so it fires once each
                    // time a message is shown, not on every recomposition. The same holds for the
                    // two events below.
                    LaunchedEffect(errorMsg) {
                        // The message is wrapped in an Exception so it can go through logError. If
                        // screenName is "Home", the tag is "Home_process_err".
                        analyticsViewModel.logError(
                            "${screenName}_process_err",
                            Exception(errorMsg),
                            mapOf("screen" to screenName, "action" to "process_invite_code")
                        )
                    }
                    // Text fills the width so that long error messages wrap and stay centered
                    // under the narrower field.
                    Text(
                        text = errorMsg,
                        color = Color.Red,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Show success message
                if (inviteSuccessMessage.value != null) {
                    // The key is the message text. If the success text changes from one message to
                    // another while still shown, the effect restarts and logs again. If it goes to
                    // null, this block leaves composition, so setting the same text again later
                    // logs once more.
                    LaunchedEffect(inviteSuccessMessage.value) {
                        // Only the event name is logged, not the message text, so all successes on
                        // one screen share one analytics event.
                        analyticsViewModel.logEvent("$screenName code processing success")
                    }
                    // !! relies on the enclosing null check in this same composition pass.
                    Text(
                        text = inviteSuccessMessage.value!!,
                        color = primaryGreen,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Show widget update status
                if (widgetUpdateMessage.value != null) {
                    // Unlike the success effect, this one logs only for messages that contain the
                    // check mark. A widget message without it is shown but never logged.
                    LaunchedEffect(widgetUpdateMessage.value) {
                        // The "✓" character is the only thing used to tell a successful widget
                        // update from any other status; the color below uses the same test.
                        if (widgetUpdateMessage.value!!.contains("✓")) {
                            analyticsViewModel.logEvent("$screenName Frnd added to widget")
                        }
                    }
                    // This spacer exists only while a widget message is present, so the layout
                    // stays compact when there is none.
                    Spacer(modifier = Modifier.height(localAppDimens.current.small1))
                    // With "✓" in the message the text is green; any other widget status, such as
                    // a partial or failed update, is shown in yellow.
                    Text(
                        text = widgetUpdateMessage.value!!,
                        color = if (widgetUpdateMessage.value!!.contains("✓")) primaryGreen else Color.Yellow,
                        fontSize = MaterialTheme.typography.bodySmall.fontSize,
                        fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Section 2: OR divider
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = localAppDimens.current.pad16
                    ), // Outside padding
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Left horizontal line - aligned with OR center
                Box(
                    modifier = Modifier
                        .height(1.dp)
                        .weight(1f)
                        .align(Alignment.CenterVertically)
                        .background(Color.White.copy(alpha = 0.3f))
                )

                // OR text - center aligned
                Text(
                    text = "OR",
                    color = Color.White.copy(alpha = 0.3f),
                    fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Light)),
                    modifier = Modifier.padding(horizontal = localAppDimens.current.small1)
                )

                // Right horizontal line - aligned with OR center
                Box(
                    modifier = Modifier
                        .height(1.dp)
                        .weight(1f)
                        .align(Alignment.CenterVertically)
                        .background(Color.White.copy(alpha = 0.3f))
                )
            }

            // Section 3: Invite friends
            Column(
                modifier = Modifier
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The sharing section mirrors the invite section's heading, subtitle and spacing,
                // so the two equally weighted halves look alike.
                Text(
                    text = "Invite friends",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.displaySmall.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(localAppDimens.current.small1))

                Text(
                    text = "Invite them to be a part of your peer group",
                    color = Color.Gray,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontFamily = FontFamily(org.jetbrains.compose.resources.Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center
                )

                // This gap matches the one above the invite field, keeping both halves vertically
                // aligned around their center.
                Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))

                // Social media icons
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Remembered with the view models and the scope as keys. generatedInviteCode
                    // and screenName are captured but are not keys.
                    val onWhatsAppClick: () -> Unit = remember(analyticsViewModel, coroutineScope, imagePickerViewModel) {
                        {
                            // The click is logged before the share coroutine starts, so it is
                            // recorded even if sharing then fails.
                            analyticsViewModel.logEvent("$screenName whatsapp clicked")
                            // The share function is called inside launch, so the click handler
                            // returns at once and the UI stays responsive. It runs in the
                            // caller-supplied scope, so it is cancelled with that scope.
                            coroutineScope.launch {
                                // The holder, not its current value, is passed, so the share
                                // function reads whatever code is current when it runs, including
                                // a code generated after this lambda was remembered.
                                shareSocialMediaToWhatsApp(imagePickerViewModel, generatedInviteCode)
                            }
                        }
                    }

                    // Only this icon is given an explicit size; the share icon below leaves size
                    // unset.
                    SocialMediaIcon(
                        iconRes = Res.drawable.whatsapp,
                        contentDescription = "WhatsApp",
                        onClick = onWhatsAppClick,
                        size = localAppDimens.current.logo80
                    )

                    // The gap between the two icons reuses the drag handle's width dimension.
                    Spacer(modifier = Modifier.width(localAppDimens.current.boxWidth145))

                    // Same remember keys and capture behavior as the WhatsApp handler above.
                    val onShareClick: () -> Unit = remember(analyticsViewModel, coroutineScope, imagePickerViewModel) {
                        {
                            // The event name says "Share link", while the coroutine below calls
                            // shareSocialMediaToSnapchat.
                            analyticsViewModel.logEvent("$screenName Share link clicked")
                            // Launched in the caller's scope, like the WhatsApp share.
                            coroutineScope.launch {
                                // The generatedInviteCode holder is passed, not its value, as in
                                // the WhatsApp handler.
                                shareSocialMediaToSnapchat(imagePickerViewModel, generatedInviteCode)
                            }
                        }
                    }

                    // No size argument is given here.
                    SocialMediaIcon(
                        iconRes = Res.drawable.shareIc,
                        contentDescription = "Share as a link",
                        onClick = onShareClick
                    )
                }
            }

            // Section 4: Main button
            Button(
                onClick = {
                    if (inviteCode.value.isNotBlank() && !isProcessingInvite.value) {
                        // Add invite code - Process the invite code
                        keyboardController?.hide()
                        // The enabled flag (blank or not processing) gives three cases. A blank
                        // field leaves the button enabled, and a click skips. A non-blank field
                        // while idle leaves it enabled and green, and a click submits. A non-blank
                        // field while processing disables it and shows it gray. Clicks therefore
                        // reach this branch only when the code is non-blank and idle. Unlike the
                        // Done handler, the keyboard is hidden only when a submission actually
                        // starts.
                        processInviteCode(
                            coroutineScope = coroutineScope,
                            currentUser = currentUser,
                            firestoreService = firestoreService,
                            widgetPreferencesRepository = widgetPreferencesRepository,
                            widgetManager = widgetManager,
                            historyViewModel = historyViewModel,
                            bottomSheetState = bottomSheetState,
                            analyticsViewModel = analyticsViewModel,
                            screenName = screenName,
                            isProcessingInvite = isProcessingInvite,
                            inviteErrorMessage = inviteErrorMessage,
                            inviteSuccessMessage = inviteSuccessMessage,
                            widgetUpdateMessage = widgetUpdateMessage,
                            inviteCode = inviteCode,
                            inviteValue = inviteCode.value.trim()
                        )
                        // Logged after processInviteCode returns. Since that function takes a
                        // coroutineScope, the event can be recorded before the submission
                        // completes.
                        analyticsViewModel.logEvent("$screenName Add frnd clicked")
                    } else {
                        // Skip button clicked or no input
                        coroutineScope.launch {
                            // Reached with blank or whitespace-only input. A non-blank code while
                            // processing cannot reach this branch, because the button is disabled
                            // then. Hiding the sheet runs in coroutineScope, and the skip callback
                            // is handed to skipSocialMediaSharing.
                            skipSocialMediaSharing(
                                bottomSheetState = bottomSheetState,
                                onSkipClick = onSkipClick
                            )
                        }
                        // Logged right after the skip coroutine is launched, so it can be recorded
                        // before the sheet has finished hiding or before onSkipClick runs.
                        analyticsViewModel.logEvent("$screenName Skip clicked")
                    }
                },
                modifier = Modifier
                    .height(localAppDimens.current.height50)
                    .width(localAppDimens.current.width200),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = if (inviteCode.value.isNotBlank())
                        primaryGreen
                    else
                        Color.Transparent.copy(alpha = 1f),
                    disabledBackgroundColor = Color.Gray
                ),
                enabled = inviteCode.value.isBlank() || !isProcessingInvite.value,
                content = {
                    // Button content with loading state
                    SocialMediaSharingButtonContent(
                        isProcessingInvite = isProcessingInvite,
                        inviteCode = inviteCode
                    )
                }
            )
        }
    }
}
