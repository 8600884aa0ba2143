/*
 * Shows one post full screen with its image, its comment and reaction list, and overlays for
 * loading and errors. It reads the post id and image URL from ImageFullScreenData, turns a storage
 * path into an authenticated URL, and asks the view model to load the post. Each view model flow
 * is collected into Compose State, and the State objects are handed to
 * PostFullScreenScreenScaffoldContent. Any error whose text contains "authenticate" sends the user
 * to AuthScreen and removes this screen from the stack. The helpers below handle the list rows,
 * the owner's report dropdown, comment report and delete, and the back button; a comment is
 * deleted in Firestore before the local CommentDao row.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import coil3.compose.AsyncImage

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.data.local.db.dao.CommentDao
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.service.ImageUrlResolver
import org.elleria.peers.theme.LocalTheme
import org.elleria.peers.theme.localAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.primaryWhite
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError

import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.back
import peers.composeapp.generated.resources.ic_chevron_down
import peers.composeapp.generated.resources.ic_comment
import peers.composeapp.generated.resources.ic_emoji

/**
 * Screen entry point. The view model comes from Koin through koinInject and the analytics model
 * through koinViewModel, unless callers pass their own. Every piece of UI state lives in the view
 * model, and this function only collects, logs and routes it.
 */
@Composable
fun PostFullScreenScreen(
    navController: NavController,
    model: PostFullScreenScreenViewModel = koinInject<PostFullScreenScreenViewModel>(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    // With Unit as the key, the screen view is logged once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("PostFull")
    }
    // ImageFullScreenData is read during composition rather than passed as a navigation argument,
    // so the caller must fill in imageUrl and postId before it navigates here. Both are used as
    // non-null strings below.
    val imageUrl = ImageFullScreenData.imageUrl
    val postId = ImageFullScreenData.postId

    // The State is keyed on imageUrl, so a new URL starts again from the raw value. The State
    // object itself goes to the scaffold content, so the resolved URL written later reaches the
    // image without any new arguments being passed.
    val finalImageUrlState = remember(imageUrl) { mutableStateOf(imageUrl) }
    var finalImageUrl by finalImageUrlState

    // Storage paths (non-http) are resolved to an authenticated URL
    LaunchedEffect(imageUrl) {
        // Empty values are skipped. Anything not starting with "http" counts as a storage path, so
        // "posts/a.jpg" is resolved, while values starting with "http" or "https" are used as they
        // are.
        if (imageUrl.isNotEmpty() && !imageUrl.startsWith("http")) {
            try {
                finalImageUrl = ImageUrlResolver.getAuthenticatedImageUrl(imageUrl)
                println("DEBUG_POSTSCREEN: URL re-resolved in detail screen")
            } catch (e: Exception) {
                println("DEBUG_POSTSCREEN: Error re-resolving URL: ${e.message}")
                // If resolution throws, the raw path stays as the displayed value, so the image
                // load gets that path instead of crashing the screen.
                finalImageUrl = imageUrl
            }
        }
    }

    println("DEBUG_POSTSCREEN_INIT: PostFullScreenScreen initialized")
    println("DEBUG_POSTSCREEN_INIT: Post ID: '$postId'")
    println("DEBUG_POSTSCREEN_INIT: Image URL: '$imageUrl'")

    // A blank or whitespace-only id marks the post as invalid. The value is computed once on first
    // composition and gates loadPost below.
    val isValidPost = remember { postId.isNotBlank() }
    println("DEBUG_POSTSCREEN_VALIDATION: Post ID validation result: $isValidPost")

    // Each flow is kept both as a State and as a delegated value. The value is read here for
    // logging and overlays, and the State is passed down, so the child reads it itself and
    // recomposes when it changes.
    val postState = model.post.collectAsState()
    val post by postState
    val combinedItemsState = model.combinedItems.collectAsState()
    val combinedItems by combinedItemsState
    val reactionsState = model.reactions.collectAsState()
    val reactions by reactionsState
    val userReactionsState = model.userReactions.collectAsState()
    val userReactions by userReactionsState
    val showReactionSelectionState = model.showReactionSelection.collectAsState()
    val showReactionSelection by showReactionSelectionState
    val isInputReactionModeState = model.isInputReactionMode.collectAsState()
    val isInputReactionMode by isInputReactionModeState
    val commentTextState = model.commentText.collectAsState()
    val commentText by commentTextState
    val isLoadingState = model.isLoading.collectAsState()
    val isLoading by isLoadingState
    val errorState = model.error.collectAsState()
    val error by errorState
    val isCommentLoadingState = model.isCommentLoading.collectAsState()
    val isCommentLoading by isCommentLoadingState
    // Only the value is kept for the reaction-loading flow. It is used here only by the logging
    // effect below and is not passed to the scaffold content.
    val isReactionLoading by model.isReactionLoading.collectAsState()

    // Get current user ID to check if viewing own post
    val currentUserId = Firebase.auth.currentUser?.uid ?: ""
    println("DEBUG_POSTSCREEN_AUTH: Current user ID: '$currentUserId'")
    println("DEBUG_POSTSCREEN_AUTH: User authenticated: ${currentUserId.isNotEmpty()}")

    // While post is null, post?.ownerId is null and never equals the String id, so the owner-only
    // UI stays hidden until the post has loaded.
    val isViewingOwnPost = post?.ownerId == currentUserId
    println("DEBUG_POSTSCREEN_POST_OWNERSHIP: Is own post: $isViewingOwnPost (post owner: '${post?.ownerId}', current user: '$currentUserId')")

    // The three loading-state effects are keyed on their values, so each one logs once per change,
    // including the first value collected.
    LaunchedEffect(isLoading) {
        println("DEBUG_POSTSCREEN_LOADING_STATE: Main loading state changed to: $isLoading")
    }

    LaunchedEffect(isCommentLoading) {
        println("DEBUG_POSTSCREEN_LOADING_STATE: Comment loading state changed to: $isCommentLoading")
    }

    LaunchedEffect(isReactionLoading) {
        println("DEBUG_POSTSCREEN_LOADING_STATE: Reaction loading state changed to: $isReactionLoading")
    }

    // Keyed on the error text, so this effect runs on every new message and also when the error
    // returns to null. The substring test, case-insensitive, picks the branch. "User must
    // authenticate" goes to AuthScreen, while "Network timeout" is logged as post_load_error and
    // leads to the Retry button below. The same test at the error overlay must match this one.
    LaunchedEffect(error) {
        if (error != null) {
            println("DEBUG_POSTSCREEN_ERROR_STATE: Error occurred: '$error'")
            println("DEBUG_POSTSCREEN_ERROR_STATE: Error type: ${error!!::class.simpleName}")
            println("DEBUG_POSTSCREEN_ERROR_STATE: Error contains 'authenticate': ${error!!.contains("authenticate", ignoreCase = true)}")

            // Check if it's an authentication error
            if (error!!.contains("authenticate", ignoreCase = true)) {
                println("DEBUG_POSTSCREEN_NAVIGATION: Authentication error detected, navigating to AuthScreen")
                logError(
                    analyticsViewModel,
                    "auth_required",
                    Exception("Authentication required to view post"),
                    mapOf(
                        "screen" to "PostFull",
                        "action" to "view_post",
                        "post_id" to (post?.id ?: "unknown")
                    )
                )
                // Popping up to and including the ImageFullScreen route means that going back from
                // the auth screen does not land on the post that failed. launchSingleTop stops a
                // second auth screen when the error fires again.
                navController.navigate(NavRoutes.AuthScreen.route) {
                    popUpTo(NavRoutes.ImageFullScreen.route) { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                // A non-auth error is wrapped in an Exception carrying the message, so analytics
                // receives a throwable. The post id falls back to "unknown" because a failed load
                // usually leaves post null.
                logError(
                    analyticsViewModel,
                    "post_load_error",
                    Exception(error),
                    mapOf(
                        "screen" to "PostFull",
                        "action" to "load_post",
                        "post_id" to (post?.id ?: "unknown")
                    )
                )
            }
        } else {
            println("DEBUG_POSTSCREEN_ERROR_STATE: Error state cleared (null)")
        }
        analyticsViewModel.logEvent("PostFull err")
    }

    // Monitor post state changes
    LaunchedEffect(post) {
        // This runs on every new Post value, including refreshes of the same post. So "Post
        // loaded" can be logged more than once per visit, and "Post is null" is logged on the
        // first composition before the load finishes.
        if (post != null) {
            println("DEBUG_POSTSCREEN_SUCCESS_STATE: Post loaded successfully")
            analyticsViewModel.logEvent("PostFull Post loaded")
            println("DEBUG_POSTSCREEN_POST_DATA: Post ID: '${post!!.id}'")
            println("DEBUG_POSTSCREEN_POST_DATA: Post owner: '${post!!.ownerUsername}' (ID: '${post!!.ownerId}')")
            println("DEBUG_POSTSCREEN_POST_DATA: Post caption: '${post!!.caption}'")
            println("DEBUG_POSTSCREEN_POST_DATA: Post created at: ${post!!.createdAt}")
            println("DEBUG_POSTSCREEN_POST_DATA: Post image URL: '${post!!.storageUrl}'")
        } else {
            println("DEBUG_POSTSCREEN_POST_DATA: Post is null")
            analyticsViewModel.logEvent("PostFull Post is null")
        }
    }

    // Monitor reactions changes
    LaunchedEffect(reactions) {
        println("DEBUG_POSTSCREEN_REACTIONS_STATE: Reactions updated - total count: ${reactions.size}")
        // Each entry is destructured into its emoji and its count, and one line is logged per
        // reaction kind.
        reactions.forEach { (emoji, count) ->
            println("DEBUG_POSTSCREEN_REACTIONS_DATA: Reaction '$emoji': $count")
        }
        analyticsViewModel.logEvent("PostFull Reactions updated")
    }

    LaunchedEffect(userReactions) {
        println("DEBUG_POSTSCREEN_USER_REACTIONS_STATE: User reactions updated - count: ${userReactions.size}")
        // Logs name and value for each of the current user's reactions. An analytics event follows
        // every change, even when the list is empty.
        userReactions.forEach { reaction ->
            println("DEBUG_POSTSCREEN_USER_REACTIONS_DATA: User reaction: '${reaction.value}' (ID: ${reaction.name})")
        }
        analyticsViewModel.logEvent("PostFull User reactions updated")
    }

    // Monitor combined items changes
    LaunchedEffect(combinedItems) {
        println("DEBUG_POSTSCREEN_COMBINED_ITEMS_STATE: Combined items updated - total count: ${combinedItems.size}")
        // The combined list mixes comments and reactions in one sequence. The index logged here is
        // the position that the list below renders.
        combinedItems.forEachIndexed { index, item ->
            when (item) {
                is CommentReactionItem.CommentItem -> {
                    println("DEBUG_POSTSCREEN_COMBINED_ITEMS_DATA: [$index] Comment from @${item.authorUsername}: '${item.text}' (created: ${item.createdAt})")
                }
                is CommentReactionItem.ReactionItem -> {
                    println("DEBUG_POSTSCREEN_COMBINED_ITEMS_DATA: [$index] Reaction '${item.reactionEmoji}' from @${item.authorUsername} (created: ${item.createdAt})")
                }
            }
        }
    }

    // Monitor reaction selection state
    LaunchedEffect(showReactionSelection) {
        // The selection and input-mode effects each log analytics on their first composition as
        // well as on later changes.
        println("DEBUG_POSTSCREEN_UI_STATE: Show reaction selection changed to: $showReactionSelection")
        analyticsViewModel.logEvent("PostFull reaction selection changed")
    }

    // Monitor input reaction mode
    LaunchedEffect(isInputReactionMode) {
        println("DEBUG_POSTSCREEN_UI_STATE: Input reaction mode changed to: $isInputReactionMode")
        analyticsViewModel.logEvent("PostFull reaction mode changed")
    }

    // Monitor comment text changes
    LaunchedEffect(commentText) {
        // Only the first 50 characters are printed. A 60-character comment logs those 50
        // characters followed by "...", and a 50-character one logs in full with no suffix.
        println("DEBUG_POSTSCREEN_INPUT_STATE: Comment text updated - length: ${commentText.length}, content: '${commentText.take(50)}${if (commentText.length > 50) "..." else ""}'")
    }

    // Use postId as key so the effect reruns when postId changes
    LaunchedEffect(postId) {
        println("DEBUG_POSTSCREEN_LOAD_POST: LaunchedEffect triggered for post ID: '$postId'")
        // With an invalid id no request is made, so post stays null and the screen shows whatever
        // the scaffold content renders for an invalid id.
        if (isValidPost) {
            println("DEBUG_POSTSCREEN_LOAD_POST: Valid post ID, calling viewModel.loadPost()")
            model.loadPost(postId)
        } else {
            println("DEBUG_POSTSCREEN_LOAD_POST: Invalid post ID, skipping load")
        }
    }

// Handle press interaction for image
    val interactionSource = remember { MutableInteractionSource() }
    // The interaction source goes to the scaffold content, and whatever it is attached to reports
    // presses here. While pressed, the scale animates to 0.95 over 150 ms, then returns to 1 on
    // release.
    val isPressed by interactionSource.collectIsPressedAsState()
    val scaleState = animateFloatAsState(
        targetValue = if (isPressed) 0.95f else 1f,
        animationSpec = tween(150),
        label = "image_press_scale"
    )

    // Scaffold content handles loading and error states
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = primaryBlack, // Background color set here
        topBar = {
            Column {
                // The back button is aligned to the start and the username to the center of the
                // same Box, so the two overlap in space.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(localAppDimens.current.pad16),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Back button
                    IconButton(
                        onClick = {
                            println("DEBUG_POSTSCREEN_UI_INTERACTION: Back button clicked")
                            handleBackNavigation(analyticsViewModel, "PostFull", navController)
                        },
                        modifier = Modifier
                            .size(localAppDimens.current.icon35)
                            .clip(CircleShape)
                            .align(Alignment.CenterStart),
                        content = {
                            Icon(
                                painter = painterResource(Res.drawable.back),
                                contentDescription = "Back",
                                tint = primaryWhite
                            )
                        },
                    )

                    // Center username
                    post?.ownerUsername?.let { username ->
                        println("DEBUG_POSTSCREEN_UI_RENDER: Rendering username in top bar: '$username'")
                        // The horizontal padding equals the back button width plus pad16 on both
                        // sides, so a long name ellipsizes before it runs under the button while
                        // the text stays centered.
                        Text(
                            text = "From - $username",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = localAppDimens.current.icon35 + localAppDimens.current.pad16),
                            color = Color.White,
                            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                            fontFamily = FontFamily(Font(Res.font.Nunito_Medium)),
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        },
        content = {

// Main content area
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(it)
            ) {
                // PostFullScreenScreenScaffoldContent returns a content lambda that takes
                // PaddingValues. It gets zero padding because the enclosing Box has already
                // applied the Scaffold's inner padding.
                PostFullScreenScreenScaffoldContent(
                    showReactionSelection = showReactionSelectionState,
                    viewModel = model,
                    isInputReactionMode = isInputReactionModeState,
                    isValidPostId = isValidPost,
                    post = postState,
                    combinedItems = combinedItemsState,
                    reactions = reactionsState,
                    userReactions = userReactionsState,
                    isOwnPost = isViewingOwnPost,
                    scale = scaleState,
                    commentText = commentTextState,
                    analyticsViewModel = analyticsViewModel,
                    interactionSource = interactionSource,
                    finalImageUrl = finalImageUrlState,
                    navController = navController,
                    screenName = "PostFull",
                    isCommentLoading = isCommentLoadingState,
                    error = errorState,
                    isLoading = isLoadingState
                ).invoke(PaddingValues(0.dp))

                // Loading overlay - only show if there's NO error
                if (isLoading && error == null) {
                    // Overlays come after the content in the same Box, so they draw on top and
                    // cover it. The loading and error conditions exclude each other. When
                    // isLoading is true and error is set at the same time, neither overlay shows
                    // and the content stays visible.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(primaryBlack.copy(alpha = 0.8f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(60.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                    }
                }

                // Error display - only show if there's an error AND not loading
                if (error != null && !isLoading) {
                    // The error overlay is more opaque than the loading one and replaces the
                    // content visually until a retry clears the error.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(primaryBlack.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Error",
                                color = Color.Red,
                                style = MaterialTheme.typography.headlineMedium
                            )
                            Spacer(Modifier.height(16.dp))
                            // The message shown is the view model's error text as it is, so it is
                            // the same string tested for "authenticate".
                            Text(
                                text = error ?: "Unknown error occurred",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center
                            )

                            // Show retry button only for non-auth errors
                            if (!error!!.contains("authenticate", ignoreCase = true)) {
                                Spacer(Modifier.height(16.dp))
                                // Retry calls loadPost with the same postId read from
                                // ImageFullScreenData. The view model decides how isLoading and
                                // error change, which switches this overlay to the loading one.
                                Button(
                                    onClick = {
                                        println("DEBUG_POSTSCREEN_RETRY: User clicked retry button")
                                        model.loadPost(postId)
                                    },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF2196F3)
                                    )
                                ) {
                                    Text("Retry", color = Color.White)
                                }
                            } else {
                                // Show login button for auth errors
                                Spacer(Modifier.height(16.dp))
                                Button(
                                    onClick = {
                                        println("DEBUG_POSTSCREEN_AUTH_NAVIGATION: User clicked sign in button")
                                        analyticsViewModel.logUserAction(
                                            "auth_navigation",
                                            mapOf(
                                                "screen" to "PostFull",
                                                "action" to "sign_in_click"
                                            )
                                        )
                                        navController.navigate(NavRoutes.AuthScreen.route) {
                                            // This navigation matches the error effect, so the
                                            // back stack ends up the same whether the user taps
                                            // Sign In or the effect navigates first.
                                            popUpTo(NavRoutes.ImageFullScreen.route) { inclusive = true }
                                            launchSingleTop = true
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF2196F3)
                                    )
                                ) {
                                    Text("Sign In", color = Color.White)
                                }
                            }
                        }
                    }
                }
            }
        }
    )

    println("DEBUG_POSTSCREEN_UI_RENDER: PostFullScreenScreen composition complete")
}

/**
 * One row of the comment and reaction list: a comment with its report and delete controls, or a
 * reaction.
 */
@Composable
internal fun PostFullScreenListItem(
    item: CommentReactionItem,
    analyticsViewModel: AnalyticsViewModel,
    navController: NavController,
    firestoreService: FirebaseFirestoreService = koinInject(),
    commentDao: CommentDao = koinInject()
) {
    // The scope belongs to this row's composition, so a delete still running is cancelled if the
    // row leaves composition, for example when the list drops the deleted comment.
    val scope = rememberCoroutineScope()
    when (item) {
        is CommentReactionItem.CommentItem -> {
            // Report logs an analytics action. Delete launches the suspend handler that removes
            // the comment remotely and then locally. The icon and cancel callbacks only print.
            // Confirm only logs analytics, and the removal itself happens in onDeleteClick.
            CommentItem(
                item = item,
                onReportClick = {
                    handleCommentReport(
                        comment = it,
                        analyticsViewModel = analyticsViewModel,
                        navController = navController,
                        sourceScreen = "post_full"
                    )
                },
                onDeleteClick = { scope.launch { handleCommentDelete(it, firestoreService, commentDao) } },
                onDeleteIconClicked = ::handleDeleteIconClicked,
                onDeleteCancelClick = ::handleDeleteCancel,
                onDeleteConfirmClick = {
                    handleDeleteConfirm(
                        comment = it,
                        analyticsViewModel = analyticsViewModel
                    )
                }
            )
        }

        is CommentReactionItem.ReactionItem -> {
            // Reaction rows have no actions and only render the item.
            ReactionGridItem(
                reactionItem = item
            )
        }
    }
}

/**
 * The owner's "Report as user" dropdown, shown under the comment list in place of the input field.
 */
@Composable
internal fun OwnPostReportRow(isViewingOwnPost: Boolean, post: Post?, analyticsViewModel: AnalyticsViewModel) {
    // Post owner actions - only show if viewing own post
    if (isViewingOwnPost && post != null) {
        // This prints on every recomposition in which the row is shown, not once.
        println("DEBUG_POSTSCREEN_USER_OPTIONS: Rendering action bar for own post")
        // The dropdown lists each OptionType title. A selection maps the title back to the enum by
        // uppercasing it and turning spaces into underscores, so a title such as "Spam content"
        // becomes SPAM_CONTENT. Every title must match its entry name after this transform, or
        // valueOf throws. A selection only logs an analytics action, and post!! holds because of
        // the non-null check above.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = localAppDimens.current.pad8,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // Report as user dropdown
            DropdownTypeB(
                placeholder = "Report as user",
                options = OptionType.entries.map { it.title },
                modifier = Modifier
                    .width(width = localAppDimens.current.thirdWidthContainer),
                onOptionSelected = {
                    val optionType = OptionType.valueOf(it.uppercase().replace(' ', '_'))
                    println("DEBUG_POSTSCREEN_OWN_POST_REPORT: Reporting own post with option: $optionType")
                    analyticsViewModel.logUserAction(
                        "report_own_post",
                        mapOf(
                            "screen" to "PostFull",
                            "report_type" to optionType.name,
                            "post_id" to (post!!.id)
                        )
                    )
                },
                triggerButtonCompose = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier
                            .border(
                                width = localAppDimens.current.pad3,
                                color = Color(0xFFCCCCCF),
                                shape = RoundedCornerShape(95)
                            )
                            .padding(
                                start = localAppDimens.current.pad16,
                                end = localAppDimens.current.pad10,
                                top = localAppDimens.current.pad10,
                                bottom = localAppDimens.current.pad10
                            )
                    ) {
                        // The trigger's label repeats the placeholder text, so the button reads
                        // the same before and after a choice.
                        Text(
                            text = "Report as user",
                            color = LocalTheme.current.colors.secondaryText,
                            style = MaterialTheme.typography.displayLarge,
                        )
                        // RoundedCornerShape(95) above takes percent corners, so the bordered
                        // trigger is nearly pill-shaped.
                        Spacer(modifier = Modifier.width(width = localAppDimens.current.pad10))
                        Icon(
                            painter = painterResource(resource = Res.drawable.ic_chevron_down),
                            contentDescription = "Chevron down",
                            tint = LocalTheme.current.colors.tertiary,
                            modifier = Modifier.size(size = localAppDimens.current.icon35)
                        )
                    }
                }
            )
        }
    }
}

/**
 * Comment report handler. No report screen or report service exists, so the report is logged as
 * an analytics action naming the screen it came from; navController is not used.
 */
private fun handleCommentReport(
    comment: CommentReactionItem.CommentItem,
    analyticsViewModel: AnalyticsViewModel,
    navController: NavController,
    sourceScreen: String
) {
    println("DEBUG_POSTSCREEN_COMMENT_REPORT: Reporting comment '${comment.id}' from @${comment.authorUsername}")
    // The screen recorded is the sourceScreen passed in, "post_full" from the list rows, while
    // other events in this screen use "PostFull". Analytics queries need to match both spellings.
    analyticsViewModel.logUserAction(
        "report_comment",
        mapOf(
            "screen" to sourceScreen,
            "comment_id" to comment.id,
            "post_id" to comment.postId
        )
    )
}

// The delete icon opens the comment's confirmation.
private fun handleDeleteIconClicked(comment: CommentReactionItem.CommentItem) {
    println("DEBUG_POSTSCREEN_COMMENT_DELETE: Delete icon clicked for comment '${comment.id}'")
}

/**
 * Cancelling only prints, and the comment stays in the list.
 */
private fun handleDeleteCancel(comment: CommentReactionItem.CommentItem) {
    println("DEBUG_POSTSCREEN_COMMENT_DELETE: Delete cancelled for comment '${comment.id}'")
}

// Logs the confirmed delete as an analytics action; handleCommentDelete then deletes the comment.
private fun handleDeleteConfirm(
    comment: CommentReactionItem.CommentItem,
    analyticsViewModel: AnalyticsViewModel
) {
    println("DEBUG_POSTSCREEN_COMMENT_DELETE: Delete confirmed for comment '${comment.id}'")
    // Uses the same comment_id and post_id keys as the report event, so both actions can be joined
    // on the comment in analytics.
    analyticsViewModel.logUserAction(
        "delete_comment",
        mapOf(
            "screen" to "PostFull",
            "comment_id" to comment.id,
            "post_id" to comment.postId
        )
    )
}

// Called after the confirmation; the comment leaves Firestore, then the cache that the list shows.
private suspend fun handleCommentDelete(
    comment: CommentReactionItem.CommentItem,
    firestoreService: FirebaseFirestoreService,
    commentDao: CommentDao
) {
    println("DEBUG_POSTSCREEN_COMMENT_DELETE: Deleting comment '${comment.id}'")
    // deleteComment returns a Result. The local row is removed only on success, so a failed remote
    // delete leaves the comment in the cache and in the list, and the failure is only printed.
    firestoreService.deleteComment(comment.postId, comment.id)
        .onSuccess { commentDao.deleteComment(comment.id) }
        .onFailure { e -> println("DEBUG_POSTSCREEN_COMMENT_DELETE: Failed to delete comment '${comment.id}': ${e.message}") }
}

/**
 * Back navigation handler.
 *
 * Behavior:
 * - Logs analytics event for back navigation
 * - If navigation stack is empty: navigates to CameraScreen (home) and pops ImageFullScreen
 * - Otherwise: pops back stack normally
 *
 * @param model Analytics view model for logging
 * @param screenName Name of the current screen for analytics
 * @param controller Navigation controller
 */
private fun handleBackNavigation(
    model: AnalyticsViewModel,
    screenName: String,
    controller: NavController
) {
    println("DEBUG_POSTSCREEN_NAVIGATION: Back navigation triggered")
    // The event name is the screen name with a suffix, so the same handler can log for other
    // screens.
    model.logEvent("$screenName Back nav triggered")

    // Check if navigation stack is empty/nowhere to go back to
    if (controller.previousBackStackEntry == null) {
        // Navigate to default home screen and pop ImageFullScreen
        println("DEBUG_POSTSCREEN_NAVIGATION: Stack is empty, navigating to default screen (CameraScreen)")
        // When nothing lies below this entry, going back would leave the app. Instead the camera
        // screen opens, and this screen is popped first so that back from the camera does not
        // return here.
        controller.navigate(NavRoutes.CameraScreen.route) {
            popUpTo(NavRoutes.ImageFullScreen.route) {
                inclusive = true // Remove ImageFullScreen from stack
            }
            launchSingleTop = true // Avoid multiple copies of the same destination
        }
    } else {
        // Normal back navigation when stack has entries
        println("DEBUG_POSTSCREEN_NAVIGATION: Normal back navigation")
        // When an earlier entry exists, going back removes only this screen and returns to that
        // entry as it was.
        controller.popBackStack()
    }
}
