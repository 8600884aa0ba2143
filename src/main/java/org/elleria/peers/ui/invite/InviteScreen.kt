/*
 * Shows the invite-code screen, where a signed-in user types a friend's code, redeems it through
 * the Firestore service, adds the inviter to the widget's selected connections and then leaves the
 * screen. InviteScreen keeps all UI state in remembered MutableState holders and passes them, with
 * the injected services, to processInviteCode. That function runs the redemption in a coroutine
 * and writes its results back into those holders, which drives recomposition. The single button
 * submits a non-blank code, or skips to navigation when the field is blank. navigateAfterAction
 * picks the next route from whether a home-screen widget was found when the screen first composed,
 * and removes this screen from the back stack.
 */
package org.elleria.peers.ui.invite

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseUser
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.service.WidgetUtil
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryGreen
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import peers.composeapp.generated.resources.Jua_Regular
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.peerLogo

/**
 * Composable entry point for the invite step. Dependencies default to Koin-injected instances, so
 * callers normally pass only navController and an optional modifier. Every message and flag shown
 * here lives in local remembered state that processInviteCode mutates from its coroutine.
 */
@Composable
fun InviteScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),
    historyViewModel: HistoryViewModel = koinViewModel(),
    firestoreService: FirebaseFirestoreService = koinInject(),
    widgetManager: WidgetManagerInterface = koinInject(),
    widgetPreferencesRepository: WidgetPreferencesRepository = koinInject(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    // Prefix for every analytics event name from this screen. For example, typing logs
    // "InviteScreen Entering code" and a redeemed code logs "InviteScreen_code_success".
    val screenName = "InviteScreen"

    // Keyed on Unit, so the screen view is logged once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView(screenName)
    }
    // Coroutine scope tied to this composable's lifetime. When the screen leaves composition, any
    // invite still being processed is cancelled, and processInviteCode rethrows that cancellation.
    val scope = rememberCoroutineScope()
    // Read during composition and passed to processInviteCode as a snapshot. A null user is
    // handled there by showing an authentication error before any network call.
    val user = Firebase.auth.currentUser
    // Get keyboard controller for managing keyboard visibility
    val keyboardController = LocalSoftwareKeyboardController.current


    // Collected as Compose state, so the greeting in the top bar recomposes whenever the history
    // view model emits a new username.
    val username by historyViewModel.username.collectAsState()
    val userConnections by historyViewModel.userConnections.collectAsState()

    // Whether the widget is on the home screen
    val isWidgetAdded = remember { mutableStateOf(false) }

    // Invite code input state
    val inviteCode = remember { mutableStateOf("") }
    // While true, the text field and button are disabled and the button shows a spinner. This is
    // the only guard against submitting the same code twice.
    val isProcessingInvite = remember { mutableStateOf(false) }
    // Error, success and widget messages are separate holders, so the red, green and widget lines
    // can each be shown or hidden independently. All three are reset at the start of each
    // submission.
    val inviteErrorMessage = remember { mutableStateOf<String?>(null) }
    val inviteSuccessMessage = remember { mutableStateOf<String?>(null) }
    // Set only after a successful redemption. Its text decides the display color below.
    val widgetUpdateMessage = remember { mutableStateOf<String?>(null) }

    // Check if widget is added to homescreen
    LaunchedEffect(Unit) {
        // Check if any widget is found using WidgetUtil
        isWidgetAdded.value = WidgetUtil.isWidgetOnHomeScreen()
    }

    // Black scaffold whose top bar holds the logo and greeting. The body splits into a weighted
    // centre column for the code entry and a fixed button area underneath.
    Scaffold(
        modifier = modifier,
        topBar = {
            Row(
                modifier = Modifier.padding(localAppDimens.current.pad16),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Logo at the start of the top bar, sized by the app's logo dimension.
                Image(
                    painter = painterResource(Res.drawable.peerLogo),
                    contentDescription = "Peer Logo",
                    modifier = Modifier.size(localAppDimens.current.logo50),
                )
                // Horizontal gap separating the logo from the two greeting lines.
                Spacer(modifier = Modifier.width(localAppDimens.current.pad16))
                // Stacks the fixed greeting above the collected username, both in the Jua font.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Fixed light-gray greeting shown above the name.
                    Text(
                        text = "Hey peer!",
                        color = Color(0xFFC5C5C5),
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Jua_Regular))
                    )
                    // Shows the current username value. It updates in place because it is backed
                    // by collectAsState.
                    Text(
                        text = username,
                        color = Color.White,
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Jua_Regular))
                    )
                }
            }
        },
        containerColor = primaryBlack
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = localAppDimens.current.pad16),
            contentAlignment = Alignment.TopStart
        ) {
            // Outer column filling the padded box. Its children are the weighted entry area, the
            // button and a bottom spacer.
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives this column all the height the button and bottom spacer do not
                // use. With Arrangement.Center, that keeps the prompt and field vertically centred
                // and pins the button near the bottom.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Headline prompt in the medium Nunito weight.
                    Text(
                        text = "Have invite code?",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.displaySmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                        textAlign = TextAlign.Center
                    )

                    // Small gap between the headline and the explanatory subtitle.
                    Spacer(modifier = Modifier.height(localAppDimens.current.small1))
                    // Gray subtitle under the headline.
                    Text(
                        text = "Received invite code from your friend?",
                        color = Color.Gray,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center
                    )
                    // Larger gap before the input field.
                    Spacer(modifier = Modifier.height(localAppDimens.current.vertical25))

                    // Invite code input field
                    val textStyle = TextStyle(
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Center
                    )

                    // The field is editable only while no invite is being processed. Each
                    // keystroke is logged as an analytics event. Typing hides any earlier result
                    // by clearing all three messages, but only when an error or success message is
                    // present. The widget message is never set without a success message, so it is
                    // cleared along with it.
                    OutlinedTextField(
                        value = inviteCode.value,
                        onValueChange = { newValue ->
                            inviteCode.value = newValue
                            analyticsViewModel.logEvent(screenName+" Entering code")
                            // Clear error and success messages when user starts typing
                            if (inviteErrorMessage.value != null || inviteSuccessMessage.value != null) {
                                inviteErrorMessage.value = null
                                inviteSuccessMessage.value = null
                                widgetUpdateMessage.value = null
                            }
                        },
                        modifier = Modifier.width(localAppDimens.current.width200),
                        textStyle = textStyle,
                        enabled = !isProcessingInvite.value,
                        placeholder = {
                            Text(
                                text = "Enter code",
                                color = Color.Gray,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(50),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            textColor = Color.White,
                            backgroundColor = Color(0xFF2A2A2A),
                            cursorColor = primaryGreen,
                            focusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                            unfocusedBorderColor = Color.Gray.copy(alpha = 0.3f)
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                // Hide keyboard on Enter press
                                keyboardController?.hide()
                                if (inviteCode.value.isNotBlank() && !isProcessingInvite.value) {
                                    analyticsViewModel.logEvent(screenName+" code processing")
                                    // Same call as the button's submit path. The guard above
                                    // ensures the trimmed code is non-empty; for example, "  AB12
                                    // " becomes "AB12". Unlike the button path, this path logs its
                                    // analytics event before launching.
                                    processInviteCode(
                                        scope = scope,
                                        user = user,
                                        analyticsViewModel = analyticsViewModel,
                                        screenName = screenName,
                                        firestoreService = firestoreService,
                                        repository = widgetPreferencesRepository,
                                        widgetManager = widgetManager,
                                        historyViewModel = historyViewModel,
                                        isProcessingInvite = isProcessingInvite,
                                        inviteErrorMessage = inviteErrorMessage,
                                        inviteSuccessMessage = inviteSuccessMessage,
                                        widgetUpdateMessage = widgetUpdateMessage,
                                        inviteCode = inviteCode,
                                        navController = navController,
                                        isWidgetAdded = isWidgetAdded,
                                        inputCode = inviteCode.value.trim()
                                    )
                                }
                            }
                        )
                    )

                    // Gap between the field and whichever result messages are showing.
                    Spacer(modifier = Modifier.height(localAppDimens.current.small1))

                    // Error message display
                    inviteErrorMessage.value?.let { error ->
                        Text(
                            text = error,
                            color = Color.Red,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    // Success message display
                    inviteSuccessMessage.value?.let { success ->
                        Text(
                            text = success,
                            color = primaryGreen,
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    // Widget update message display
                    widgetUpdateMessage.value?.let { message ->
                        Spacer(modifier = Modifier.height(localAppDimens.current.small1))
                        // Only the success text set in processInviteCode contains the check mark,
                        // so a successful widget update shows green. The "already in widget" and
                        // exception texts show yellow.
                        Text(
                            text = message,
                            color = if (message.contains("✓")) primaryGreen else Color.Yellow,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Keyed on the message text, so the event is logged once per distinct
                        // message. If the message is cleared and later set again, this block
                        // leaves and re-enters composition, and the event fires again.
                        LaunchedEffect(message) {
                            if (message.contains("✓")) {
                                analyticsViewModel.logEvent(screenName+" Frnd added to widget")
                            }
                        }
                    }
                }

                // Serves as both the submit and the skip button. With a non-blank code it starts
                // processing. With a blank code it navigates straight away. The isProcessingInvite
                // check inside onClick duplicates the enabled flag, which already blocks taps
                // while processing.
                Button(
                    onClick = {
                        if (inviteCode.value.isNotBlank() && !isProcessingInvite.value) {
                            // Hide keyboard when add friend button is pressed
                            keyboardController?.hide()
                            processInviteCode(
                                scope = scope,
                                user = user,
                                analyticsViewModel = analyticsViewModel,
                                screenName = screenName,
                                firestoreService = firestoreService,
                                repository = widgetPreferencesRepository,
                                widgetManager = widgetManager,
                                historyViewModel = historyViewModel,
                                isProcessingInvite = isProcessingInvite,
                                inviteErrorMessage = inviteErrorMessage,
                                inviteSuccessMessage = inviteSuccessMessage,
                                widgetUpdateMessage = widgetUpdateMessage,
                                inviteCode = inviteCode,
                                navController = navController,
                                isWidgetAdded = isWidgetAdded,
                                inputCode = inviteCode.value.trim()
                            )
                            // processInviteCode only launches a coroutine and returns at once, so
                            // this event is logged before any network work finishes.
                            analyticsViewModel.logEvent(screenName+" Add frnd clicked")
                        } else {
                            // Hide keyboard when add friend button is pressed
                            keyboardController?.hide()
                            // If no code entered, navigate based on widget status
                            navigateAfterAction(navController, isWidgetAdded)
                            // Reached when the field is blank or only whitespace, so the "skip"
                            // event covers both cases.
                            analyticsViewModel.logEvent(screenName+" Skip clicked")
                        }
                    },
                    modifier = Modifier
                        .height(localAppDimens.current.height50)
                        .width(localAppDimens.current.width200),
                    shape = RoundedCornerShape(50),
                    enabled = !isProcessingInvite.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (inviteCode.value.isNotBlank()) primaryGreen else Color.Transparent.copy(
                            alpha = 0.3f
                        ),
                        disabledContainerColor = Color.Gray
                    )
                ) {
                    // While processing, the button shows a spinner with "Processing..." text.
                    // Otherwise it reads "Add friend" whether or not a code is entered. The
                    // container color, green versus translucent, is what shows whether tapping
                    // will submit or skip.
                    when {
                        isProcessingInvite.value -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Spinner sized to the 16-step dimension so it fits beside the
                                // label inside the 50-high button.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(localAppDimens.current.pad16),
                                    color = Color.White,
                                    strokeWidth = localAppDimens.current.strokeWidth2
                                )
                                // Gap between the spinner and the "Processing..." text.
                                Spacer(modifier = Modifier.size(localAppDimens.current.small1))
                                Text(
                                    text = "Processing...",
                                    color = Color.White,
                                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                    fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
                                )
                            }
                        }

                        // Code present: the tap will submit, and the container is green.
                        inviteCode.value.isNotBlank() -> {
                            Text(
                                text = "Add friend",
                                color = Color.White,
                                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
                            )
                        }

                        else -> {
                            // Blank code: same label, but the tap will skip to navigation.
                            Text(
                                text = "Add friend",
                                color = Color.White,
                                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                fontFamily = FontFamily(Font(Res.font.Nunito_Bold))
                            )
                        }
                    }
                }

                // Bottom gap keeping the button clear of the screen edge.
                Spacer(modifier = Modifier.height(localAppDimens.current.pad16))
            }
        }
    }
}

/**
 * Shared by the skip path and the end of a successful redemption. It chooses the route from the
 * widget flag, which was set once by the LaunchedEffect when the screen composed. Both branches
 * pop InviteScreen inclusively, so pressing back from the next screen does not return here.
 */
private fun navigateAfterAction(
    navController: NavController,
    isWidgetAdded: MutableState<Boolean>
) {
    // False means no widget was found on the home screen, so the user is sent to the widget
    // prompt. Otherwise they go to the camera.
    if (!isWidgetAdded.value) {
        // If no widget is added, navigate to WidgetPromptScreen
        navController.navigate(NavRoutes.WidgetPromptScreen.route) {
            // inclusive = true removes InviteScreen itself, not just the entries above it.
            popUpTo(NavRoutes.InviteScreen.route) {
                inclusive = true
            }
        }
    } else {
        // If widget is already added, navigate to CameraScreen
        navController.navigate(NavRoutes.CameraScreen.route) {
            // Same back-stack clean-up as the other branch.
            popUpTo(NavRoutes.InviteScreen.route) {
                inclusive = true
            }
        }
    }
}

/**
 * Redeems an invite code in a coroutine. The steps are: check for a signed-in user, look up the
 * code, reject a missing result or a self-invite, call processInvite, then on success add the
 * inviter to the widget's selected connections, refresh the widget, notify the inviter, wait three
 * seconds and navigate. Each failure sets a user-facing error and logs an analytics error, then
 * returns early. The processing flag is set on entry and reset in finally on every path.
 */
private fun processInviteCode(
    scope: CoroutineScope,
    user: FirebaseUser?,
    analyticsViewModel: AnalyticsViewModel,
    screenName: String,
    firestoreService: FirebaseFirestoreService,
    repository: WidgetPreferencesRepository,
    widgetManager: WidgetManagerInterface,
    historyViewModel: HistoryViewModel,
    isProcessingInvite: MutableState<Boolean>,
    inviteErrorMessage: MutableState<String?>,
    inviteSuccessMessage: MutableState<String?>,
    widgetUpdateMessage: MutableState<String?>,
    inviteCode: MutableState<String>,
    navController: NavController,
    isWidgetAdded: MutableState<Boolean>,
    inputCode: String
) {
    // Runs in the composable's remembered scope, so leaving the screen cancels any work still in
    // progress.
    scope.launch {
        // Set before any suspension so the field and button are disabled for the whole run.
        // Clearing the three messages stops a result from an earlier attempt from showing beside
        // the new one.
        isProcessingInvite.value = true
        inviteErrorMessage.value = null
        inviteSuccessMessage.value = null
        widgetUpdateMessage.value = null

        // Exceptions other than cancellation that the inner widget handlers do not catch end up
        // here. They show a generic network message and are logged as invite_network_error. The
        // early returns below bypass this catch but still pass through finally.
        try {
            // A missing user or missing uid both fail here, before any Firestore call.
            val uid = user?.uid
            if (uid == null) {
                inviteErrorMessage.value = "User not authenticated. Please log in again."
                // code_length is the trimmed length of the field's current text. For " AB12 " it
                // is 4, so the code itself is not sent to analytics.
                analyticsViewModel.logError(
                    "invite_code_error",
                    Exception(inviteErrorMessage.value!!),
                    mapOf(
                        "screen" to screenName,
                        "action" to "process_invite_code",
                        "code_length" to inviteCode.value.trim().length.toString()
                    )
                )
                // Leaves the coroutine early. Only the finally block runs after this.
                return@launch
            }

            // Writes the code and uid to standard output on every attempt.
            println("DEBUG_INVITE_PROCESS: Processing invite code: $inputCode for user: $uid")

            // Get invite details from the code
            val inviteResult = firestoreService.getInviteCodeDetails(inputCode)

            // The lookup returns a Result. Failure is read through exceptionOrNull, and success
            // through getOrNull below.
            if (inviteResult.isFailure) {
                val exception = inviteResult.exceptionOrNull()
                println("DEBUG_INVITE_PROCESS: Failed to get invite details: ${exception?.message}")

                // Picks the message by case-sensitive substring match on the exception text. "not
                // found" is checked first, so a text containing both phrases counts as invalid. A
                // null exception or message falls through to the generic text.
                inviteErrorMessage.value = when {
                    exception?.message?.contains("not found") == true ->
                        "Invalid invite code. Please check and try again."

                    exception?.message?.contains("expired") == true ->
                        "This invite code has expired."

                    else ->
                        "Failed to process invite code. Please try again."
                }
                // Logs the chosen user-facing text, not the original exception.
                analyticsViewModel.logError(
                    "invite_code_error",
                    Exception(inviteErrorMessage.value!!),
                    mapOf(
                        "screen" to screenName,
                        "action" to "process_invite_code",
                        "code_length" to inviteCode.value.trim().length.toString()
                    )
                )
                // Ends the coroutine after a failed lookup, leaving the error message shown.
                return@launch
            }

            // A successful Result may still hold null. That is treated the same as an unknown
            // code.
            val inviteDetails = inviteResult.getOrNull()
            if (inviteDetails == null) {
                println("DEBUG_INVITE_PROCESS: Invite details are null")
                inviteErrorMessage.value = "Invalid invite code. Please check and try again."
                analyticsViewModel.logError(
                    "invite_code_error",
                    Exception(inviteErrorMessage.value!!),
                    mapOf(
                        "screen" to screenName,
                        "action" to "process_invite_code",
                        "code_length" to inviteCode.value.trim().length.toString()
                    )
                )
                return@launch
            }

            // The invite's userId is taken as the inviter, the person to be added as a friend.
            val inviterUserId = inviteDetails.userId
            println("DEBUG_INVITE_PROCESS: Invite details - inviterUserId: $inviterUserId, postId: ${inviteDetails.postId}")

            // Check if user is trying to invite themselves
            if (inviterUserId == uid) {
                inviteErrorMessage.value = "You cannot add yourself as a friend."
                analyticsViewModel.logError(
                    "invite_code_error",
                    Exception(inviteErrorMessage.value!!),
                    mapOf(
                        "screen" to screenName,
                        "action" to "process_invite_code",
                        "code_length" to inviteCode.value.trim().length.toString()
                    )
                )
                return@launch
            }

            // Process the invite
            val inviteProcessed = firestoreService.processInvite(inviteDetails)

            // A false result stops the run before any widget update or notification.
            if (!inviteProcessed) {
                println("DEBUG_INVITE_PROCESS: Failed to process invite")
                inviteErrorMessage.value = "Failed to add friend. Please try again."
                analyticsViewModel.logError(
                    "invite_code_error",
                    Exception(inviteErrorMessage.value!!),
                    mapOf(
                        "screen" to screenName,
                        "action" to "process_invite_code",
                        "code_length" to inviteCode.value.trim().length.toString()
                    )
                )
                return@launch
            }

            println("DEBUG_INVITE_PROCESS: Invite processed successfully")

            // Set before the widget steps and the delay, so it stays visible during the
            // three-second wait.
            inviteSuccessMessage.value = "Friend added successfully!"

            // Log analytics event for successful invite code usage
            analyticsViewModel.logEvent(
                screenName + "_code_success",
                mapOf(
                    "screen" to screenName,
                    "code_length" to inviteCode.value.trim().length.toString()
                )
            )

            // Add the inviter to widget preferences
            try {
                // This step has its own try, so a widget-preferences failure only changes the
                // widget message. The friend is still added and the flow continues.
                println("DEBUG_INVITE_PROCESS: Adding inviter $inviterUserId to widget preferences...")
                // false covers both "already present" and "not added", which is why the message
                // below names both possibilities.
                val added = repository.addConnectionToSelected(inviterUserId)
                if (added) {
                    println("DEBUG_INVITE_PROCESS: ✅ Successfully added to widget preferences")
                    // The check mark in this text is what the UI uses to color it green and log
                    // the widget analytics event.
                    widgetUpdateMessage.value = "Added to widget preferences ✓"
                } else {
                    println("DEBUG_INVITE_PROCESS: ⚠️ Friend already in widget preferences or failed to add")
                    // Shown in yellow because it has no check mark.
                    widgetUpdateMessage.value = "Friend already in widget or failed to add to widget"
                }
            } catch (e: Exception) {
                println("DEBUG_INVITE_PROCESS: ❌ Failed to add to widget preferences: ${e.message}")
                e.printStackTrace()
                // If the exception has no message, this reads "Failed to add to widget: null".
                widgetUpdateMessage.value = "Failed to add to widget: ${e.message}"
            }

            // Trigger immediate widget refresh after adding new friend
            try {
                // Also wrapped separately, so a refresh failure is only printed and the steps
                // after it still run.
                println("DEBUG_INVITE_PROCESS: Triggering widget refresh after new friend added")
                // Asks for an immediate refresh so the widget reflects the newly added friend.
                widgetManager.scheduleImmediateWidgetRefresh()
                println("DEBUG_INVITE_PROCESS: Widget refresh scheduled successfully")
            } catch (e: Exception) {
                println("DEBUG_INVITE_PROCESS: Error triggering widget refresh: ${e.message}")
                // Continue execution - widget refresh failure shouldn't fail the entire operation
            }

            // Notify the inviter that the invite was accepted
            historyViewModel.sendInviteAcceptedNotification(inviterUserId)

            // Wait before navigating
            delay(3000)

            // Navigate to the next screen
            navigateAfterAction(navController, isWidgetAdded)

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates. Without this, the general catch
            // below would swallow it and show a network error on a screen that is closing.
            throw e
        } catch (e: Exception) {
            // Shown for any uncaught exception, whatever its cause, and logged with the original
            // exception.
            inviteErrorMessage.value = "Network error. Please try again."
            analyticsViewModel.logError(
                "invite_network_error",
                e,
                mapOf(
                    "screen" to screenName,
                    "action" to "process_invite_code",
                    "code_length" to inviteCode.value.trim().length.toString()
                )
            )
        } finally {
            // Runs after success, early returns, caught errors and cancellation alike, so the
            // field and button are always re-enabled.
            isProcessingInvite.value = false
        }
    }
}

/**
 * Circular icon button with a text label underneath. The whole column is the click target. The
 * circle is fixed at the 80 logo size with a light-gray background, and the image inside is drawn
 * at the size argument, 50 by default, so a size above 80 would be clipped by the circle.
 */
@Composable
private fun SocialMediaIcon(
    icon: DrawableResource,
    label: String,
    onClick: () -> Unit,
    size: Dp = localAppDimens.current.logo50
) {
    // clickable sits on the column, so taps on either the circle or the label call onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping to CircleShape before drawing the background keeps both the gray fill and the
        // image inside the circle.
        Box(
            modifier = Modifier
                .size(localAppDimens.current.logo80)
                .clip(CircleShape)
                .background(secondaryLightGray),
            contentAlignment = Alignment.Center
        ) {
            // ContentScale.FillBounds stretches the image to exactly size by size, ignoring its
            // aspect ratio.
            Image(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(size),
                contentScale = ContentScale.FillBounds
            )
        }

        // Small gap between the circle and its label.
        Spacer(modifier = Modifier.height(localAppDimens.current.small1))

        // The label reuses the image's content description text, so both show the same string.
        Text(
            text = label,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }
}
