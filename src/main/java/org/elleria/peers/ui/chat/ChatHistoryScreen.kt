/*
 * Renders the conversation between the signed-in user and one connection: a header with the other
 * participant's initial and name, then a bottom-anchored list of posts, comments and reactions.
 * ChatHistoryScreen starts loading through ChatHistoryViewModel.loadConnection, collects the view
 * model's flows into Compose state, and picks a loading view, a full-screen error or the list,
 * whose rows it hands to chatHistoryScreenLazyListContent. ChatPostItem, ChatCommentItem and
 * ChatReactionItem each draw one bubble aligned to the sender's side, and PostThumbnail draws a
 * small preview of a post. Post images appear only after ImageUrlResolver returns a URL, or after
 * it throws and the raw storage URL is used instead. Every time caption comes from
 * formatTimestamp, which turns epoch milliseconds into a relative label.
 */
package org.elleria.peers.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.koin.compose.viewmodel.koinViewModel
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Post
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.primaryBlack
import org.elleria.peers.theme.secondaryLightGray
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import org.elleria.peers.ui.analytics.logError
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

/**
 * Screen entry point for one connection. The view models default to Koin-provided instances, so
 * callers normally pass only the NavController and connectionId. Loading starts from an effect,
 * and the body reacts to whatever the view model's flows emit afterwards.
 */
@Composable
fun ChatHistoryScreen(
    navController: NavController,
    connectionId: String,
    viewModel: ChatHistoryViewModel = koinViewModel(),
    analyticsViewModel: AnalyticsViewModel = koinViewModel()
) {
    // Runs on every recomposition, not once per screen, so this line prints each time any
    // collected state changes.
    println("DEBUG_CHATHISTORY: ChatHistoryScreen composing for connection: $connectionId")

    // Keyed on Unit, so the screen view is logged once each time this composable enters
    // composition, not on recomposition.
    LaunchedEffect(Unit) {
        analyticsViewModel.logScreenView("ChatHistory")
    }

    val connection by viewModel.connection.collectAsState()
    // The State holder is kept as well as its delegated value because the holder itself is passed
    // to chatHistoryScreenLazyListContent, which can then read the current list when it runs
    // instead of a snapshot taken here.
    val postsWithInteractionsState = viewModel.postsWithInteractions.collectAsState()
    val postsWithInteractions by postsWithInteractionsState
    val conversationDetails by viewModel.conversationDetails.collectAsState()
    // These three flows are collected with an explicit initial value, which is used until the flow
    // first emits.
    val isRefreshingConnections by viewModel.isRefreshingConnections.collectAsState(false)
    val isRefreshingPosts by viewModel.isRefreshingPosts.collectAsState(false)
    val refreshError by viewModel.refreshError.collectAsState(null)
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    // The full-screen spinner is shown only for the first load. For example, with isLoading true
    // and an empty conversationDetails the spinner shows, but once details exist a later load
    // keeps the list on screen.
    val isInitialLoading = isLoading && conversationDetails.isEmpty()

    // Combined error state
    val displayError = error ?: refreshError

    // currentError holds the message the snackbar last showed, and showErrorSnackbar is its
    // visibility flag. Both survive recomposition but are reset if the screen leaves composition.
    var currentError by remember { mutableStateOf<String?>(null) }
    var showErrorSnackbar by remember { mutableStateOf(false) }

    // Read straight from Firebase auth on each recomposition, with an empty string when no user is
    // signed in. It decides which participant's name the header shows and is passed on to the list
    // content.
    val currentUserId = Firebase.auth.currentUser?.uid ?: ""

    // Keyed on connectionId, so opening the screen for a different connection reloads, while
    // recompositions with the same id do not.
    LaunchedEffect(connectionId) {
        println("DEBUG_CHATHISTORY: LaunchedEffect triggered for connection: $connectionId")
        viewModel.loadConnection(connectionId)
    }

    // Handle error display
    LaunchedEffect(displayError) {
        // Log errors
        displayError?.let { errorMessage ->
            logError(
                analyticsViewModel,
                "chat_history_error",
                Exception(errorMessage),
                mapOf(
                    "screen" to "ChatHistory",
                    "connection_id" to connectionId,
                    "has_connection" to (connection != null).toString(),
                    "posts_count" to postsWithInteractions.size.toString()
                )
            )
        }

        // A repeat of the error already shown does not re-open the snackbar. It is still logged
        // above.
        if (displayError != null && displayError != currentError) {
            // Recorded before showing, so a later emission of the same message is recognised as a
            // repeat by the check above.
            currentError = displayError
            showErrorSnackbar = true
            // This suspends the effect. Logging above has already run, so if displayError changes
            // first and this coroutine is cancelled, that earlier error is still logged.
            delay(5000)
            // Hides the snackbar only if the message on screen is still the one this run set. A
            // manual dismiss clears showErrorSnackbar without touching currentError.
            if (currentError == displayError) {
                showErrorSnackbar = false
            }
        }
    }

    // The top bar and the content colour are fixed. The content slot receives paddingValues, which
    // every branch below applies so nothing sits under the header.
    Scaffold(
        topBar = {
            Column {
                // SpaceBetween pushes the back button, avatar and name group to the start and the
                // camera button to the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(secondaryLightGray)
                        .padding(LocalAppDimens.current.pad16)
                        .padding(top = LocalAppDimens.current.small1),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Logs the click before popping, so the event is recorded even though the
                        // screen leaves composition right after.
                        IconButton(
                            onClick = {
                                analyticsViewModel.logEvent("ChatHistory back clicked")
                                navController.popBackStack()
                            },
                            modifier = Modifier.size(LocalAppDimens.current.icon35)
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                tint = primaryBlack
                            )
                        }

                        // The avatar and name are drawn only once the connection has loaded. The
                        // header shows whichever participant is not the current user: if user1Id
                        // matches currentUserId it shows user2Name, otherwise user1Name.
                        connection?.let { conn ->
                            val displayName = if (conn.user1Id == currentUserId) {
                                conn.user2Name
                            } else {
                                conn.user1Name
                            }

                            // Takes the first character and upper-cases it, for example "maya"
                            // gives "M". An empty name gives "?" so the circle is never blank.
                            val firstChar = displayName.firstOrNull()?.toString()?.uppercase() ?: "?"
                            Spacer(modifier = Modifier.width(LocalAppDimens.current.vertical25))

                            // A filled circle with the initial centred inside, standing in for a
                            // profile picture.
                            Box(
                                modifier = Modifier
                                    .size(LocalAppDimens.current.logo50)
                                    .clip(CircleShape)
                                    .background(primaryBlack),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = firstChar,
                                    color = Color.White,
                                    fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                    fontFamily = FontFamily(
                                        org.jetbrains.compose.resources.Font(
                                            Res.font.Nunito_Medium
                                        )
                                    )
                                )
                            }
                            Spacer(modifier = Modifier.width(LocalAppDimens.current.pad16))
                            // The name is drawn in white on the header's light grey background.
                            Text(
                                text = displayName,
                                color = Color.White,
                                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                                fontFamily = FontFamily(
                                    org.jetbrains.compose.resources.Font(
                                        Res.font.Nunito_Medium
                                    )
                                )
                            )
                        }
                    }

                    // Opens the camera route on top of this screen, and the click is logged first.
                    IconButton(
                        onClick = {
                            analyticsViewModel.logEvent("ChatHistory camera clicked")
                            navController.navigate(NavRoutes.CameraScreen.route)
                        },
                        modifier = Modifier.size(LocalAppDimens.current.icon35)
                    ) {
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = "Camera",
                            tint = primaryBlack
                        )
                    }
                }
            }
        },
        containerColor = primaryBlack
    ) { paddingValues ->
        when {
            // Branch order matters: the spinner wins over errors during the first load, and the
            // full-screen error below is only reachable when there is no conversation data. With
            // data present, errors reach the user only through the snackbar.
            isInitialLoading -> {
                LoadingScreen.CenteredLoading(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    message = "Loading conversation..."
                )
            }

            // Show error state only if there's an error AND no data to show
            displayError != null && conversationDetails.isEmpty() -> {
                // Retry calls loadConnection again with the same connectionId, the same call the
                // opening effect makes.
                ErrorScreen.FullScreenError(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    emoji = "💬",
                    title = "Unable to load conversation",
                    message = displayError,
                    actionText = "Retry",
                    onAction = {
                        viewModel.loadConnection(connectionId)
                    }
                )
            }

            // Main content
            else -> {
                // The snackbar sits above the list in the same Column, so while it is visible it
                // pushes the list down rather than overlapping it.
                Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                    // Error snackbar for background refresh errors
                    AnimatedVisibility(
                        visible = showErrorSnackbar && currentError != null,
                        enter = fadeIn() + slideInVertically(),
                        exit = fadeOut() + slideOutVertically()
                    ) {
                        // Dismissing only hides the card. currentError keeps the message, so the
                        // same error re-emitted later is treated as already shown and does not
                        // reopen the card.
                        ErrorMessageCard(
                            error = currentError ?: "",
                            onDismiss = { showErrorSnackbar = false },
                            modifier = Modifier.padding(LocalAppDimens.current.pad16),
                            isCompact = true
                        )
                    }

                    // reverseLayout means the first item emitted is drawn at the bottom and the
                    // list starts scrolled to the bottom, as in a chat. The else branch hands this
                    // LazyListScope as the last argument so the helper can add its items to this
                    // list.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(LocalAppDimens.current.pad15),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(LocalAppDimens.current.small1),
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = 16.dp
                        )
                    ) {
                        // Show empty state if no conversation details
                        if (conversationDetails.isEmpty()) {
                            // A single item is added when there is nothing to show. Because the
                            // layout is reversed, it sits at the bottom end of the list, padded
                            // 100dp above and below.
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 100.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Center
                                    ) {
                                        Text(
                                            text = "💬",
                                            fontSize = MaterialTheme.typography.headlineMedium.fontSize
                                        )
                                        Spacer(modifier = Modifier.height(LocalAppDimens.current.vertical25))
                                        Text(
                                            text = "No conversation yet",
                                            color = Color.White,
                                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                                            fontFamily = FontFamily(
                                                org.jetbrains.compose.resources.Font(
                                                    Res.font.Nunito_Medium
                                                )
                                            )
                                        )
                                        // A hint line in a lighter grey and the regular weight,
                                        // under the bolder title.
                                        Text(
                                            text = "Start the conversation with a post!",
                                            color = org.elleria.peers.theme.widgetGray,
                                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                            fontFamily = FontFamily(
                                                org.jetbrains.compose.resources.Font(
                                                    Res.font.Nunito_Regular
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            // Display the posts with their comments and reactions
                            chatHistoryScreenLazyListContent(
                                postsWithInteractionsState,
                                "ChatHistory",
                                viewModel,
                                analyticsViewModel,
                                navController,
                                currentUserId,
                                this
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One post bubble: the post image in a rounded square, then its relative time. The column aligns
 * to the end for the user's own posts and to the start for others. onImageClick receives the
 * resolved URL, not the raw storageUrl.
 */
@Composable
fun ChatPostItem(
    post: Post,
    isOwn: Boolean,
    onImageClick: (String) -> Unit
) {
    // Keyed on post.id and storageUrl, so the resolved URL is discarded when this slot shows a
    // different post or the post's storage URL changes.
    var resolvedImageUrl by remember(post.id, post.storageUrl) { mutableStateOf<String?>(null) }

    // Resolve image URL at component level
    LaunchedEffect(post.id, post.storageUrl) {
        // Resolution runs only while no URL is held. A new storageUrl clears the held URL, so it
        // triggers a new resolve.
        if (resolvedImageUrl == null && post.storageUrl.isNotEmpty()) {
            // The resolver runs inside the effect's coroutine. If the key changes while it is
            // running, the effect is cancelled and restarted for the new post.
            try {
                val url = org.elleria.peers.service.ImageUrlResolver.getAuthenticatedImageUrl(post.storageUrl)
                resolvedImageUrl = url
                println("DEBUG_CHAT_POST: URL resolved for post ${post.id}")
            } catch (e: Exception) {
                println("DEBUG_CHAT_POST: Error resolving URL: ${e.message}")
                // On any exception the raw storage URL is used, so AsyncImage still tries to load
                // something instead of the image staying hidden.
                resolvedImageUrl = post.storageUrl
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
    ) {
        // Until a URL is held, no image box is drawn at all and only the timestamp shows. A post
        // with an empty storageUrl never gets an image box.
        if (post.storageUrl.isNotEmpty() && resolvedImageUrl != null) {
            // The corner nearest the sender's side is square: for own posts bottomEnd is 0dp, for
            // others bottomStart is 0dp.
            Box(
                modifier = Modifier
                    .size(LocalAppDimens.current.post180)
                    .clip(RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = if (isOwn) 0.dp else 16.dp,
                        bottomStart = if (isOwn) 16.dp else 0.dp
                    ))
                    .background(org.elleria.peers.theme.widgetGray)
                    .clickable {
                        // The URL is read when the click happens. The box only exists while
                        // resolvedImageUrl is non-null, which is what the not-null assertions rely
                        // on.
                        val url = resolvedImageUrl!!
                        // Only the first 50 characters of the URL are printed.
                        println("DEBUG_CHAT_POST: Clicking with resolved URL: ${url.take(50)}...")
                        onImageClick(resolvedImageUrl!!)
                    },
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = resolvedImageUrl,
                    contentDescription = "Post image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // Relative time of the post, for example a post created 90 minutes ago shows "1 hours
        // ago".
        Text(
            text = formatTimestamp(post.createdAt),
            modifier = Modifier.padding(LocalAppDimens.current.small1),
            color = Color.White,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontFamily = FontFamily(
                org.jetbrains.compose.resources.Font(
                    Res.font.Nunito_Medium
                )
            ),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * One comment bubble. When the post is given, a thumbnail of it sits on the outer side of the
 * bubble: on the left for others' comments and on the right for the user's own. Without a post,
 * only the bubble is drawn.
 */
@Composable
fun ChatCommentItem(
    comment: Comment,
    isOwn: Boolean,
    post: Post? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
    ) {
        // Limits the row to 95% of the width, so even a long bubble leaves a margin on the side
        // away from the sender.
        Row(
            modifier = Modifier.fillMaxWidth(0.95f),
            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Show thumbnail for: other people's comments (left side)
            if (!isOwn && post != null) {
                PostThumbnail(post)
                Spacer(modifier = Modifier.width(LocalAppDimens.current.small1))
            }

            // Own comments get a green bubble with black text, and others get a grey bubble with
            // white text. The square bottom corner points toward the sender, as in ChatPostItem.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = if (isOwn) 0.dp else 16.dp,
                        bottomStart = if (isOwn) 16.dp else 0.dp
                    ))
                    .background(if (isOwn) org.elleria.peers.theme.primaryGreen else org.elleria.peers.theme.widgetGray)
                    .padding(LocalAppDimens.current.small2),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // End padding keeps the text clear of the timestamp, which is aligned to the
                    // bubble's end below it.
                    Text(
                        text = comment.text,
                        modifier = Modifier.padding(end = LocalAppDimens.current.pad16),
                        color = if (isOwn) Color.Black else Color.White,
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontFamily = FontFamily(
                            org.jetbrains.compose.resources.Font(
                                Res.font.Nunito_Regular
                            )
                        )
                    )

                    // The caption colour depends on ownership: the theme's light grey on green, a
                    // fixed mid grey on grey.
                    Text(
                        text = formatTimestamp(comment.createdAt),
                        modifier = Modifier.align(Alignment.End),
                        color = if (isOwn) org.elleria.peers.theme.secondaryLightGray else Color(
                            0xFF9C9C9C
                        ),
                        fontSize = MaterialTheme.typography.titleSmall.fontSize,
                        fontFamily = FontFamily(
                            org.jetbrains.compose.resources.Font(
                                Res.font.Nunito_Medium
                            )
                        )
                    )
                }
            }

            // Own message: thumbnail after message (right side)
            if (isOwn && post != null) {
                Spacer(modifier = Modifier.width(LocalAppDimens.current.small1))
                PostThumbnail(post)
            }
        }
    }
}

/**
 * One reaction bubble showing the emoji and the time it was given. The timestamp is passed
 * separately because a reaction here is just an emoji and a time, not a model object. Thumbnail
 * placement follows the same rule as ChatCommentItem.
 */
@Composable
fun ChatReactionItem(
    emoji: String,
    timestamp: Long,
    isOwn: Boolean,
    post: Post? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.95f),
            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Show thumbnail for: other people's likes (left side)
            if (!isOwn && post != null) {
                PostThumbnail(post)
                Spacer(modifier = Modifier.width(LocalAppDimens.current.small1))
            }

            // Unlike comments and posts, the square corner here is at the top on the sender's
            // side: topEnd for own reactions, topStart for others.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(
                        topStart = if (isOwn) 16.dp else 0.dp,
                        topEnd = if (isOwn) 0.dp else 16.dp,
                        bottomEnd = 16.dp,
                        bottomStart = 16.dp
                    ))
                    .background(if (isOwn) org.elleria.peers.theme.primaryGreen else org.elleria.peers.theme.widgetGray)
                    .padding(LocalAppDimens.current.small2),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // The emoji uses the larger headlineMedium size so it reads as the bubble's
                    // main content.
                    Text(
                        text = emoji,
                        modifier = Modifier.padding(end = LocalAppDimens.current.pad16),
                        color = if (isOwn) Color.Black else Color.White,
                        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                        fontFamily = FontFamily(
                            org.jetbrains.compose.resources.Font(
                                Res.font.Nunito_Regular
                            )
                        )
                    )

                    Text(
                        text = formatTimestamp(timestamp),
                        modifier = Modifier.align(Alignment.End),
                        color = if (isOwn) org.elleria.peers.theme.secondaryLightGray else Color(
                            0xFF9C9C9C
                        ),
                        fontSize = MaterialTheme.typography.titleSmall.fontSize,
                        fontFamily = FontFamily(
                            org.jetbrains.compose.resources.Font(
                                Res.font.Nunito_Regular
                            )
                        )
                    )
                }
            }

            // Own message: thumbnail after message (right side)
            if (isOwn && post != null) {
                Spacer(modifier = Modifier.width(LocalAppDimens.current.small1))
                PostThumbnail(post)
            }
        }
    }
}

/**
 * Fixed 50-size rounded square with a grey background that stays visible as a placeholder until a
 * URL is held. The image is cropped to fill it.
 */
@Composable
fun PostThumbnail(post: Post) {
    // Same per-post caching as ChatPostItem. The URL is reset when post.id or storageUrl changes.
    var resolvedImageUrl by remember(post.id, post.storageUrl) { mutableStateOf<String?>(null) }

    // Resolve URL once
    LaunchedEffect(post.id, post.storageUrl) {
        // Resolves only while no URL is held, so recompositions with the same post do not call the
        // resolver again.
        if (resolvedImageUrl == null) {
            try {
                val url = org.elleria.peers.service.ImageUrlResolver.getAuthenticatedImageUrl(
                    post.storageUrl
                )
                resolvedImageUrl = url
            } catch (e: Exception) {
                // Falls back to the raw storage URL on failure, the same as ChatPostItem.
                resolvedImageUrl = post.storageUrl
            }
        }
    }

    Box(
        modifier = Modifier
            .size(LocalAppDimens.current.logo50)
            .clip(RoundedCornerShape(8.dp))
            .background(org.elleria.peers.theme.widgetGray),
        contentAlignment = Alignment.TopStart
    ) {
        // Before resolution the box is drawn empty, keeping the bubble layout stable while the
        // image loads.
        if (resolvedImageUrl != null) {
            AsyncImage(
                model = resolvedImageUrl,
                contentDescription = "Post thumbnail",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Turns epoch milliseconds into a relative label measured against the current system clock, so the
 * same value reads differently as time passes. The label is only refreshed when its caller
 * recomposes.
 */
private fun formatTimestamp(timestamp: Long): String {
    // A zero timestamp is treated as unknown instead of being measured from the epoch.
    if (timestamp == 0L) {
        return "Unknown time"
    }

    val nowTimestamp: Long = Clock.System.now().toEpochMilliseconds()

    // A timestamp in the future makes this negative. That gives negative minutes, which fall into
    // the "Just now" branch.
    val timeDiff: Long = nowTimestamp - timestamp

    // Integer division rounds toward zero, for example 119,999 ms gives 1 minute.
    val minutes = timeDiff / (1000 * 60)

    // Branches are checked in order against whole minutes. For example 45 gives "45 min ago", 150
    // gives "2 hours ago", 1500 gives "Yesterday" and 3000 gives "2 days ago". Hours and days are
    // also truncated, and the text stays plural, as in "1 hours ago".
    return when {
        minutes < 1 -> "Just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 1440 -> "${minutes / 60} hours ago"
        // Anything from 24 up to but not including 48 hours shows "Yesterday", whatever the
        // calendar date is.
        minutes < 2880 -> "Yesterday"
        else -> "${minutes / 1440} days ago"
    }
}
