/*
 * Two modal bottom sheets let the user share an invite or a post and enter a friend's invite code,
 * plus a round icon button used inside them. Each sheet obtains an invite code once it becomes
 * visible. It reuses the view model's current code if there is one, otherwise it asks the view
 * model to generate one, and it stores the result in remembered state. The general sheet hands all
 * its form state and services to SocialMediaSharingSheetContent. The post sheet lays out its own
 * content: the post image, two share icons and a button that either submits the typed code through
 * processInviteCode or hides the sheet and calls onSkipClick. Analytics events are logged on
 * opening, on code generation and on each click.
 */
package org.elleria.peers.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.preferences.WidgetPreferencesRepository
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import org.elleria.peers.ui.historyScreen.HistoryViewModel
import org.elleria.peers.ui.imagePicker.ImagePickerViewModel
import org.elleria.peers.widgets.WidgetManagerInterface
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.Font
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.PrimaryGreen
import org.elleria.peers.theme.SecondaryLightGray
import peers.composeapp.generated.resources.Nunito_Bold
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.shareIc
import peers.composeapp.generated.resources.whatsapp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.secondaryLightGray

/**
 * Wraps content in a modal sheet whose visibility the caller controls through bottomSheetState.
 * Dependencies default to Koin lookups, but analyticsViewModel must always be passed. The invite
 * form state is created here and passed to SocialMediaSharingSheetContent as MutableState objects,
 * so that composable can both read and write it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SocialMediaSharingBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    onDismiss: () -> Unit,
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),
    historyViewModel: HistoryViewModel = koinInject(),
    service: FirebaseFirestoreService = koinInject(),
    wmi: WidgetManagerInterface = koinInject(),
    repository: WidgetPreferencesRepository = koinInject(),
    analyticsViewModel: AnalyticsViewModel,
    content: @Composable () -> Unit,
) {
    // Used as the prefix of every analytics name this sheet logs, for example "SocialSharing Using
    // pre-gen code" or "SocialSharing_gen_code_err".
    val screenName = "SocialSharing"


    // Log screen view once on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs each time the sheet enters composition, not on every
        // recomposition or every time it is shown.
        analyticsViewModel.logScreenView(screenName)
    }

    // Tied to this composition and cancelled when it leaves; the sheet content launches its work
    // in it.
    val scope = rememberCoroutineScope()
    // Read directly on each recomposition rather than observed, and null when no user is signed
    // in; it is forwarded without a check.
    val currentUser = Firebase.auth.currentUser
    val keyboardController = LocalSoftwareKeyboardController.current



    // State for invite form
    val inviteCode = remember { mutableStateOf("") }
    // Stays true while a typed invite code is being handled, which lets the content block
    // duplicate submissions.
    val isProcessingInvite = remember { mutableStateOf(false) }
    val inviteErrorMessage = remember { mutableStateOf<String?>(null) }
    val inviteSuccessMessage = remember { mutableStateOf<String?>(null) }
    // Written by the invite handling in the sheet content, alongside the error and success
    // messages above.
    val widgetUpdateMessage = remember { mutableStateOf<String?>(null) }

    // Recomposes whenever the view model's flow emits. Because this value keys the effect below, a
    // code that arrives later restarts the effect, which then adopts it.
    val currentInviteCode by imagePickerViewModel.currentInviteCode.collectAsState()
    // Starts null and stays null until the effect below sets it. Only the sheet content reads it,
    // so sharing before it is set has no code to use.
    val generatedInviteCode = remember { mutableStateOf<String?>(null) }

    // Handle invite code generation when bottom sheet becomes visible
    LaunchedEffect(bottomSheetState.isVisible, currentInviteCode) {
        // Keying on isVisible means hiding the sheet cancels a generation in progress, and showing
        // it again starts a new attempt.
        if (bottomSheetState.isVisible) {
            if (currentInviteCode != null) {
                // A pre-generated code is simply copied, with no call to the view model, so
                // reopening the sheet with the same code costs nothing.
                generatedInviteCode.value = currentInviteCode
                println("DEBUG_SHARING_SHEET: Using pre-generated invite code: $currentInviteCode")
                analyticsViewModel.logEvent("$screenName Using pre-gen code")
            } else {
                // Reached only when the view model has no current code, for example on the first
                // open before any code exists.
                try {
                    println("DEBUG_SHARING_SHEET: No pre-generated code, generating new one...")
                    analyticsViewModel.logEvent("$screenName generating new code")
                    // Runs inside the effect's coroutine. If the sheet hides or currentInviteCode
                    // changes meanwhile, this run is cancelled.
                    val newCode = imagePickerViewModel.generateInviteCode()
                    // A null result leaves generatedInviteCode unchanged, so an earlier value
                    // stays visible to the content.
                    if (newCode != null) {
                        generatedInviteCode.value = newCode
                        println("DEBUG_SHARING_SHEET: Generated new invite code: $newCode")
                        analyticsViewModel.logEvent("$screenName Generated new code")
                    } else {
                        println("DEBUG_SHARING_SHEET: Failed to generate new invite code")
                        // Builds its own Exception, because a null result throws nothing; the
                        // error event and parameters match the catch branch below.
                        analyticsViewModel.logError(
                            "${screenName}_gen_code_err",
                            Exception("Failed to generate invite code"),
                            mapOf("screen" to screenName, "action" to "generate_invite_code")
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the effect can stop when its keys change.
                    // Catching it as a general Exception would log a normal restart as an error.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is printed and logged but not shown to the user;
                    // generatedInviteCode keeps its previous value.
                    println("DEBUG_SHARING_SHEET: Error generating new invite code: ${e.message}")
                    analyticsViewModel.logError(
                        "${screenName}_gen_code_err", e,
                        mapOf("screen" to screenName, "action" to "generate_invite_code")
                    )
                }
            }
        }
    }

    // The caller's content is drawn underneath, and the sheet slides over it according to
    // bottomSheetState.
    ModalBottomSheetLayout(
        sheetContent = {
            SocialMediaSharingSheetContent(
                keyboardController = keyboardController,
                coroutineScope = scope,
                currentUser = currentUser,
                firestoreService = service,
                widgetPreferencesRepository = repository,
                widgetManager = wmi,
                historyViewModel = historyViewModel,
                bottomSheetState = bottomSheetState,
                analyticsViewModel = analyticsViewModel,
                onSkipClick = onDismiss,
                screenName = screenName,
                inviteCode = inviteCode,
                isProcessingInvite = isProcessingInvite,
                inviteErrorMessage = inviteErrorMessage,
                inviteSuccessMessage = inviteSuccessMessage,
                widgetUpdateMessage = widgetUpdateMessage,
                imagePickerViewModel = imagePickerViewModel,
                generatedInviteCode = generatedInviteCode,
            )
        },
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetElevation = 8.dp,
        sheetBackgroundColor = Color(0xFF181818),
        sheetState = bottomSheetState,
        content = content
    )

}

/**
 * Post variant: it shows the post at imageUrl and builds its content inline instead of delegating.
 * Code handling follows the same steps as the sheet above, but it uses fixed "PostSharing" event
 * names, and a null generation result is only printed, with no error logged.
 */
@Composable
fun SocialMediaPostSharingBottomSheet(
    bottomSheetState: ModalBottomSheetState,
    onSkipClick: () -> Unit,
    imagePickerViewModel: ImagePickerViewModel = koinViewModel(),
    historyViewModel: HistoryViewModel = koinInject(),
    firestoreService: FirebaseFirestoreService = koinInject(),
    widgetManager: WidgetManagerInterface = koinInject(),
    widgetPreferencesRepository: WidgetPreferencesRepository = koinInject(),
    analyticsViewModel: AnalyticsViewModel,
    imageUrl: String,
    content: @Composable () -> Unit
) {
    // Runs once per entry into composition, not once per showing of the sheet.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("PostSharing opened")  // Track screen view
    }
    // Share actions and the skip path launch in this scope, so they are cancelled if the sheet
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Read on each recomposition and may be null; it is passed to processInviteCode unchecked.
    val currentUser = Firebase.auth.currentUser
    val keyboardController = LocalSoftwareKeyboardController.current

    // Invite code states
    val inviteCodeState = remember { mutableStateOf("") }
    // The delegate is only for reading. processInviteCode receives inviteCodeState itself so it
    // can update the field.
    val inviteCode by inviteCodeState
    val isProcessingInviteCodeState = remember { mutableStateOf(false) }
    // Read-only delegate; the Button reads it for its enabled state and label, and
    // processInviteCode changes it through the state object.
    val isProcessingInviteCode by isProcessingInviteCodeState
    // Only processInviteCode receives these message states; nothing in this composable displays
    // them.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val successMessageState = remember { mutableStateOf<String?>(null) }

    // Get current invite code from model
    val currentInviteCode by imagePickerViewModel.currentInviteCode.collectAsState()

    // The state object, not the value, is handed to the share functions, so each click reads
    // whatever code is current at that moment.
    val generatedInviteCodeState = remember { mutableStateOf<String?>(null) }  // Track generated invite code
    // A var delegate, so assignments in the effect write through to generatedInviteCodeState.
    var generatedInviteCode by generatedInviteCodeState

    // State for widget update after adding friend
    val widgetUpdateMessageState = remember { mutableStateOf<String?>(null) }

    // Use the current invite code or generate a new one once the sheet is shown
    LaunchedEffect(bottomSheetState.isVisible, currentInviteCode) {
        // Does nothing while the sheet is hidden. The effect still restarts on each visibility
        // change, and work cancelled by hiding is retried on the next show.
        if (bottomSheetState.isVisible) {
            // Use pre-generated code if available, otherwise generate new one
            if (currentInviteCode != null) {
                generatedInviteCode = currentInviteCode
                println("DEBUG_SHARING_SHEET: Using pre-generated invite code: $currentInviteCode")
                analyticsViewModel.logEvent("PostSharing Using pre-gen code")
            } else {
                // Generation is attempted only when the flow holds no code; a later emission
                // restarts the effect and overrides the result.
                try {
                    println("DEBUG_SHARING_SHEET: No pre-generated code, generating new one...")
                    analyticsViewModel.logEvent("PostSharing generating new code")
                    val newCode = imagePickerViewModel.generateInviteCode()
                    if (newCode != null) {
                        generatedInviteCode = newCode
                        println("DEBUG_SHARING_SHEET: Generated new invite code: $newCode")
                        analyticsViewModel.logEvent("PostSharing generated new code")
                    } else {
                        println("DEBUG_SHARING_SHEET: Failed to generate new invite code")
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation on a key change ends the effect instead of
                    // being logged as a failure.
                    throw e
                } catch (e: Exception) {
                    println("DEBUG_SHARING_SHEET: Error generating new invite code: ${e.message}")
                    // Called as the top-level logError helper rather than the view model extension
                    // used above, with the same event shape.
                    logError(
                        eventName = "PostSharing_gen_code_err",
                        error = e,
                        analyticsViewModel = analyticsViewModel,
                        additionalParams = mapOf("screen" to "PostSharing", "action" to "generate_invite_code")
                    )
                }
            }
        }
    }

    // Only the top corners are rounded, so the sheet sits flush against the screen bottom.
    val topShapes = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
    // Used both as the sheet background and as the background of the inner padded Box, so both
    // areas match.
    val scrimColor = Color(0xFF181818) // Dark background of the sheet
    val elevation = 8.dp // Sheet elevation
    ModalBottomSheetLayout(
        sheetContent = {

            // Modal content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(LocalAppDimens.current.pad16)
                    .wrapContentHeight()
                    .background(scrimColor) // Apply scrimColor here
            ) {
                // Everything is centered horizontally, and the height wraps its content, so the
                // sheet is only as tall as its children.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Drag handle
                    Box(
                        modifier = Modifier
                            .background(SecondaryLightGray, RoundedCornerShape(50))
                            .height(LocalAppDimens.current.small1)
                            .width(LocalAppDimens.current.boxWidth145)
                    )
                    // Spacing values come from LocalAppDimens, so the layout scales with the app's
                    // dimension set.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                    // Clipping comes before the border, so both use the same 24dp corners. The
                    // gradient runs diagonally from the top-left to the bottom-right by default.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(24.dp))
                            .border(
                                width = LocalAppDimens.current.extraSmall,
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFF5BBAC7),
                                        Color(0xFF8C2E97)
                                    )
                                ),
                                shape = RoundedCornerShape(24.dp)
                            )
                            .size(LocalAppDimens.current.box200),
                        contentAlignment = Alignment.Center
                    ) {
                        // Crop scales the image to fill the whole square frame and trims whatever
                        // overflows on its longer side.
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Post Image",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // Separates the image frame from the headline.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                    Text(
                        text = "Share this post with\nyour friends",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.displaySmall.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Bold)),
                        textAlign = TextAlign.Center,
                        lineHeight = MaterialTheme.typography.displayMedium.fontSize
                    )

                    // The same small1 dimension also sets the drag handle's height and the gap
                    // below the button.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                    Text(
                        text = "Invite them to be a part of your peer group",
                        color = Color.Gray,
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
                        textAlign = TextAlign.Center
                    )

                    // Larger gap before the share icons.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.height40))

                    // The Row takes 85% of the width. SpaceEvenly spreads the free space, and the
                    // fixed spacer below keeps the two icons apart.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(0.85f),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // size is logo80, the same as SocialMediaIcon's circle, so this drawable
                        // fills its circle; the second icon keeps the default logo50.
                        SocialMediaIcon(
                            iconRes = Res.drawable.whatsapp,
                            contentDescription = "WhatsApp",
                            onClick = {
                                analyticsViewModel.logEvent("PostSharing WhatsApp clicked")
                                // Share the invite on WhatsApp
                                coroutineScope.launch {
                                    // Receives the state object, so a code generated after
                                    // composition is still picked up at click time.
                                    shareSocialMediaPostToWhatsApp(imagePickerViewModel, generatedInviteCodeState)
                                }
                            },
                            size = LocalAppDimens.current.logo80
                        )
                        // A fixed gap between the icons, in addition to the Row's even spacing.
                        Spacer(modifier = Modifier.width(LocalAppDimens.current.boxWidth145))
                        // Uses the default icon size, so the drawable sits inside the circle with
                        // a margin.
                        SocialMediaIcon(
                            iconRes = Res.drawable.shareIc,
                            contentDescription = "Share as a link",
                            onClick = {
                                analyticsViewModel.logEvent("PostSharing Share link clicked")
                                // Share the invite as a link
                                coroutineScope.launch {
                                    // Same call pattern as the WhatsApp icon: launched in the
                                    // composition scope and reading the shared code state.
                                    shareSocialMediaPostToSnapchat(imagePickerViewModel, generatedInviteCodeState)
                                }
                            },

                            )
                    }

                    // Separates the share icons from the action button.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.height50))

                    // One button serves two purposes. A non-blank code while idle submits it, and
                    // anything else hides the sheet and calls onSkipClick. The trim means "  ab  "
                    // is submitted as "ab", while "   " counts as blank and skips.
                    Button(
                        onClick = {
                            // Handle adding friend or skipping
                            if (inviteCode.isNotBlank() && !isProcessingInviteCode) {
                                // Close keyboard
                                keyboardController?.hide()

                                // Process the invite code using the generic function
                                processInviteCode(
                                    coroutineScope,
                                    currentUser,
                                    firestoreService,
                                    widgetPreferencesRepository,
                                    widgetManager,
                                    historyViewModel,
                                    bottomSheetState,
                                    isProcessingInviteCodeState,
                                    errorMessageState,
                                    successMessageState,
                                    widgetUpdateMessageState,
                                    inviteCodeState,
                                    inviteCode.trim()
                                )
                                // Logged after processInviteCode is called; the result of the
                                // invite handling is not checked here.
                                analyticsViewModel.logEvent("PostSharing Add frnd clicked")
                            } else {
                                // Hide the sheet and skip
                                coroutineScope.launch {
                                    // hide suspends until the animation finishes, so onSkipClick
                                    // runs only afterwards. If the scope is cancelled first,
                                    // onSkipClick is never called.
                                    bottomSheetState.hide()
                                    onSkipClick()
                                }
                                // Logged as soon as the click runs, before the launched hide
                                // completes.
                                analyticsViewModel.logEvent("PostSharing Skip clicked")
                            }
                        },
                        shape = RoundedCornerShape(50),
                        modifier = Modifier
                            .width(LocalAppDimens.current.width200),
                        enabled = inviteCode.isBlank() || !isProcessingInviteCode, // Disabled only while a typed invite code is being processed
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = if (inviteCode.isNotBlank()) PrimaryGreen else Color.Transparent.copy(alpha = 1f),
                            disabledBackgroundColor = Color.Gray
                        )
                    ) {
                        // The order matters: processing is checked first, so "Adding..." replaces
                        // "Add friend" while a submission is running. With no code typed the label
                        // is "Skip".
                        Text(
                            when {
                                // True only while processInviteCode is handling a code, which is
                                // also when the button is disabled.
                                isProcessingInviteCode -> "Adding..."
                                // A typed, non-blank code changes the label; the background above
                                // turns PrimaryGreen in the same case.
                                inviteCode.isNotBlank() -> "Add friend"
                                else -> "Skip"
                            }
                        )
                    }

                    // Bottom gap below the button.
                    Spacer(modifier = Modifier.height(LocalAppDimens.current.small1))
                }
            }
        },
        sheetState = bottomSheetState,
        sheetShape = topShapes, // Shape of the sheet itself (where the drag handle and title are)
        sheetBackgroundColor = scrimColor, // Background color of the sheet
        sheetElevation = elevation, // Elevation of the sheet
        content = content
    )

}

/**
 * Round social media icon with its label below; clicking it runs [onClick].
 */
@Composable
fun SocialMediaIcon(
    iconRes: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp = localAppDimens.current.logo50
) {
    // The clickable modifier wraps the whole Column, so taps on the label also trigger onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle keeps a fixed logo80 size whatever size is passed, so icons in a row stay
        // aligned; a size larger than logo80 would be clipped by the circle.
        Box(
            modifier = Modifier.size(localAppDimens.current.logo80).clip(CircleShape)
                .background(secondaryLightGray), contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the drawable to exactly size on both axes, ignoring its
            // aspect ratio.
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                contentScale = ContentScale.FillBounds
            )
        }
        // Separates the circle from its label.
        Spacer(Modifier.height(localAppDimens.current.small1))
        // The label reuses contentDescription, so the visible text and the accessibility text are
        // always the same, for example "Share as a link".
        Text(
            text = contentDescription,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleMedium.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Regular))
        )
    }
}
