/*
 * Shows a centred modal card that asks for a six-digit invite code, with an input field, an error
 * or success line, and a "later" link. The caller owns all the changing state (the code, the
 * processing flag, the error text and the success flag) and passes it in as MutableState. This
 * composable only reads and writes that state. Each keystroke goes through updateFriendCode, which
 * filters it. The keyboard's Done action passes the code and the injected services to
 * processInviteCode. The "later" link goes through onLaterClicked, which ends in
 * dismissFriendCodePopup inside a coroutine.
 */
package org.elleria.peers.ui.common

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.gitlive.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.elleria.peers.data.preferences.PreferencesRepository
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.theme.errorColor
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.text.KeyboardActionScope
import org.jetbrains.compose.resources.Font
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

@Composable
internal fun FriendCodePopupContent(
    analyticsViewModel: AnalyticsViewModel,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    preferencesRepository: PreferencesRepository,
    onDismiss: () -> Unit,
    currentUser: FirebaseUser?,
    firestoreService: FirebaseFirestoreService,
    widgetPreferencesRepository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    iconContent: @Composable () -> Unit,
    friendCode: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showSuccess: MutableState<Boolean>
) {
    // Keyed only on analyticsViewModel, so the same lambda instance is kept across recompositions.
    // It writes straight into the hoisted friendCode and errorMessage state objects instead of
    // returning a value.
    val onFriendCodeChanged: (String) -> Unit = remember(analyticsViewModel) {
        { newValue ->
            updateFriendCode(
                analyticsViewModel,
                friendCode,
                errorMessage,
                newValue
            )
        }
    }

    // The lambda reads friendCode.value and isProcessing.value when Done is pressed, not when it
    // is built, so it always sees the latest text and flag without listing them as keys.
    val onDone = remember(
        keyboardController,
        coroutineScope,
        currentUser,
        analyticsViewModel,
        firestoreService,
        widgetPreferencesRepository,
        widgetManager,
        historyViewModel,
        onDismiss
    ) {
        { _: KeyboardActionScope ->
            keyboardController?.hide()
            // Only an exact six-character code is submitted; for example, "12345" just hides the
            // keyboard. The isProcessing check stops a second submission while the flag is still
            // true from an earlier press.
            if (friendCode.value.length == 6 && !isProcessing.value) {
                // codeToUse takes the text as it is at this moment and passes it alongside the
                // friendCode state object itself.
                processInviteCode(
                    coroutineScope = coroutineScope,
                    currentUser = currentUser,
                    analyticsViewModel = analyticsViewModel,
                    firestoreService = firestoreService,
                    widgetPreferencesRepository = widgetPreferencesRepository,
                    widgetManager = widgetManager,
                    historyViewModel = historyViewModel,
                    onDismiss = onDismiss,
                    isProcessing = isProcessing,
                    errorMessage = errorMessage,
                    showSuccess = showSuccess,
                    friendCode = friendCode,
                    codeToUse = friendCode.value
                )
            }
        }
    }

    // Remembered with every value it forwards, so a new dismiss callback or scope produces a fresh
    // click handler.
    val onLater = remember(analyticsViewModel, keyboardController, coroutineScope, preferencesRepository, onDismiss) {
        { onLaterClicked(analyticsViewModel, keyboardController, coroutineScope, preferencesRepository, onDismiss) }
    }

    // Fills the whole parent and uses zIndex 10 so the card is drawn above sibling content in the
    // same parent, centred on screen.
    Box(
        modifier = Modifier.fillMaxSize().zIndex(10f),
        contentAlignment = Alignment.Center
    ) {
        val appDimens = LocalAppDimens.current

        // Clip comes before background so the dark fill takes the 25dp rounded corners, and the
        // padding applies inside that fill.
        Box(
            modifier = Modifier
                .width(appDimens.box350)
                .clip(RoundedCornerShape(25.dp))
                .background(Color(0xFF2A2A2A))
                .padding(appDimens.pad16),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Have an invite code?",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineLarge.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(appDimens.pad16))

                Text(
                    text = "Type the code you received \nfrom your friend.",
                    color = Color.White,
                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                    textAlign = TextAlign.Center,
                    lineHeight = MaterialTheme.typography.headlineLarge.lineHeight,
                )

                Spacer(modifier = Modifier.height(appDimens.vertical25))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(appDimens.small2)
                ) {
                    // Disabled while a submission is in progress or after success, so the code
                    // cannot change once it has been sent or accepted. The numeric keyboard is
                    // only a hint; updateFriendCode is what actually rejects non-digits.
                    OutlinedTextField(
                        value = friendCode.value,
                        onValueChange = onFriendCodeChanged,
                        modifier = Modifier.weight(1f),
                        enabled = !isProcessing.value && !showSuccess.value,
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center
                        ),
                        placeholder = { Text(text = "Enter code") },
                        trailingIcon = iconContent,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = onDone),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            textColor = Color.White,
                            backgroundColor = secondaryLightGray,
                            cursorColor = primaryGreen,
                            focusedBorderColor = primaryGreen,
                            unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f)
                        )
                    )
                }

                // Shown only while an error string is set. Any accepted keystroke clears it
                // through updateFriendCode.
                if (errorMessage.value != null) {
                    Text(
                        text = errorMessage.value!!,
                        color = errorColor,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center
                    )
                }

                // Can show at the same time as the error line if both states are set, since they
                // are checked independently.
                if (showSuccess.value) {
                    Text(
                        text = "Friend added successfully!",
                        color = primaryGreen,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center
                    )
                }

                // Clickable is applied before padding, so the 16dp padding is part of the touch
                // target and not just the visible word.
                Text(
                    text = "later",
                    modifier = Modifier
                        .background(Color.Transparent)
                        .clickable(onClick = onLater)
                        .padding(appDimens.pad16),
                    color = Color.Gray,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
                )
            }
        }
    }
}

/**
 * Logs the tap and hides the keyboard synchronously, then hands dismissal to a coroutine so the
 * click handler returns at once.
 */
private fun onLaterClicked(
    analyticsViewModel: AnalyticsViewModel,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    preferencesRepository: PreferencesRepository,
    onDismiss: () -> Unit
) {
    analyticsViewModel.logEvent("FriendPopup later clicked")
    keyboardController?.hide()
    // Launched in the caller's scope, so the dismissal work runs, or is cancelled, with that scope
    // rather than with this composable.
    coroutineScope.launch {
        dismissFriendCodePopup(preferencesRepository, onDismiss)
    }
}

// Accepts only digit-only input of at most six characters
private fun updateFriendCode(
    analyticsViewModel: AnalyticsViewModel,
    friendCode: MutableState<String>,
    errorMessage: MutableState<String?>,
    newValue: String
) {
    // The empty string passes both checks, since all() is true for no characters and the length is
    // 0, so deleting the whole code is allowed and clears the error. "12a" or "1234567" fails,
    // leaving the previous value, the error message and the analytics untouched.
    if (newValue.all { it.isDigit() } && newValue.length <= 6) {
        friendCode.value = newValue
        errorMessage.value = null
        // Fires once for every accepted change, including deletions, not once per completed code.
        analyticsViewModel.logEvent("FriendPopup typing code")
    }
}
