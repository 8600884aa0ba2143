/*
 * Renders the body of the full-screen post view: an optional creation-date line, a square zoomable
 * image with an owner-only reaction counter and a caption, a scrolling list of comments and
 * reactions, and either a comment input or a report row at the bottom. The class is built once
 * with the view model, the analytics view model, the navigation controller and a set of State
 * holders, and Compose then calls invoke with the scaffold padding. Every visible value is read
 * from those holders during composition, so changes in the view model recompose this content. User
 * actions are sent back as view-model calls or as navigation, and full-screen error overlays are
 * drawn on top of everything else.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.Font
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.models.Post
import org.elleria.peers.models.ReactionType
import org.elleria.peers.navigation.ImageOnlyData
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.theme.errorColor
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res

// Scaffold content of the full-screen post screen.
internal class PostFullScreenScreenScaffoldContent(
    private val showReactionSelection: State<Boolean>,
    private val viewModel: PostFullScreenScreenViewModel,
    private val isInputReactionMode: State<Boolean>,
    private val isValidPostId: Boolean,
    private val post: State<Post?>,
    private val combinedItems: State<List<CommentReactionItem>>,
    private val reactions: State<Map<ReactionType, Int>>,
    private val userReactions: State<Set<ReactionType>>,
    private val isOwnPost: Boolean,
    private val scale: State<Float>,
    private val commentText: State<String>,
    private val analyticsViewModel: AnalyticsViewModel,
    private val interactionSource: MutableInteractionSource,
    private val finalImageUrl: MutableState<String>,
    private val navController: NavController,
    private val screenName: String,
    private val isCommentLoading: State<Boolean>,
    private val error: State<String?>,
    private val isLoading: State<Boolean>
) {
    /**
     * Emits several root composables in order: the main clickable Box, then at most one error
     * overlay, then a one-shot logging effect. Because the overlays come after the main Box, they
     * are drawn over it. Each State field is read with .value inside the composition or inside a
     * callback, so a callback always sees the value current at the time of the click.
     */
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues
    ) {
        // This print runs on every recomposition, not only on first display, so its count shows
        // how often this content recomposes.
        println("DEBUG_POSTSCREEN_UI_RENDER: Scaffold content rendering")
        // Applies only the scaffold insets here; the inner Column adds its own pad16 on top of
        // them.
        val modifier: Modifier = Modifier.Companion.fillMaxSize().padding(paddingValues)
        // The remembered source survives recomposition, so the background clickable keeps one
        // interaction source for its whole life.
        val source: MutableInteractionSource = remember({ MutableInteractionSource() })
        // Local alias of the view model captured by the background-dismiss lambda below.
        val model: PostFullScreenScreenViewModel = viewModel
        // The lambda is remembered against the three holder objects rather than their values, and
        // it reads showReactionSelection.value and isInputReactionMode.value only when it runs, so
        // one lambda instance still acts on the current flags.
        val function: Function0<Unit> = remember(
            showReactionSelection,
            viewModel,
            isInputReactionMode
        ) {
            {
                println("DEBUG_POSTSCREEN_UI_INTERACTION: Background clicked - dismissing overlays")
                // Each overlay is hidden only when its flag is set, so a background tap with
                // nothing open makes no view-model calls.
                if (showReactionSelection.value) {
                    println("DEBUG_POSTSCREEN_UI_INTERACTION: Hiding reaction selection")
                    model.hideReactionSelection()
                }
                // The two checks are independent: if both overlays are open, a single background
                // tap hides both of them.
                if (isInputReactionMode.value) {
                    println("DEBUG_POSTSCREEN_UI_INTERACTION: Hiding input reaction mode")
                    model.hideInputReactionMode()
                }
            }
        }
        // The whole content area is clickable with no ripple (indication = null), so any tap that
        // no child handles counts as a dismiss gesture for the reaction overlays. Children that
        // have their own clickable, such as the image and the reaction counter, take the tap
        // instead, so it never reaches this handler.
        Box(
            modifier = modifier.clickable(
                interactionSource = source,
                indication = null,
                onClick = function
            ),
            contentAlignment = Alignment.Companion.TopStart,
            propagateMinConstraints = false,
            content = {
                Column(
                    modifier = Modifier.Companion
                        .fillMaxSize()
                        .padding(LocalAppDimens.current.pad16),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Companion.CenterHorizontally,
                    content = {
                        val currentPost: Post? = post.value
                        if (currentPost != null) {
                            // The date row is composed only when post.value is non-null; the image
                            // and the list below are composed even before the post arrives.
                            println("DEBUG_POSTSCREEN_UI_RENDER: Rendering post creation date")
                            // Used as the remember key, so the formatted string is rebuilt only
                            // when the timestamp changes and not on every recomposition.
                            val createdAt1: Long = currentPost.createdAt
                            // Converts the epoch-millisecond timestamp to a local calendar date
                            // and formats it as day, English month name and year with no zero
                            // padding. For example, day 3 of month 7 in year Y gives "3 July Y".
                            // Any exception thrown during conversion is caught and shown as
                            // "Unknown date", so a bad timestamp cannot break the screen.
                            val formattedDate: String = remember(createdAt1, { ->
                                try {
                                    // Reads the value again from the captured post; it equals
                                    // createdAt1, which is the key that decides when this block
                                    // reruns.
                                    val createdAt: Long = currentPost.createdAt
                                    // fromEpochMilliseconds expects milliseconds, so a timestamp
                                    // stored in seconds would produce a date close to the epoch
                                    // rather than an error.
                                    val instant: kotlinx.datetime.Instant =
                                        Instant.Companion.fromEpochMilliseconds(
                                            createdAt
                                        )
                                    // Uses the device's current default time zone, so the same
                                    // post can show a different day on devices in different zones
                                    // when the instant falls near midnight.
                                    val toLocalDateTime: LocalDateTime =
                                        instant.toLocalDateTime(TimeZone.Companion.currentSystemDefault())
                                    // Maps the month number to a fixed English name, so the text
                                    // does not follow the device locale.
                                    val monthName: String = when (toLocalDateTime.monthNumber) {

                                        // Month numbers run from 1 to 12; each branch returns the
                                        // English name for its month.
                                        1 -> "January"
                                        2 -> "February"
                                        3 -> "March"
                                        4 -> "April"
                                        5 -> "May"
                                        6 -> "June"
                                        7 -> "July"
                                        8 -> "August"
                                        9 -> "September"
                                        10 -> "October"
                                        11 -> "November"
                                        12 -> "December"
                                        else -> "Unknown"

                                    }
                                    // Declared first and assigned once below; it is both logged
                                    // and returned as the value of the try expression.
                                    val result: String
                                    // dayOfMonth and year are taken from the same local date-time
                                    // as the month, so all three parts refer to the same time
                                    // zone.
                                    val day: Int = toLocalDateTime.dayOfMonth
                                    val year: Int = toLocalDateTime.year
                                    // Produces the string without a leading zero or comma, for
                                    // example "12 March Y".
                                    result = "${day} ${monthName} ${year}"
                                    // Logged only when the remember block runs, so it appears once
                                    // for each new timestamp rather than on every frame.
                                    println("DEBUG_POSTSCREEN_DATE_PARSING: Successfully parsed date: ${result}")
                                    result
                                } catch (e: Exception) {
                                    // The fallback value "Unknown date" then appears after the
                                    // "Created on - " prefix in the label.
                                    println("DEBUG_POSTSCREEN_DATE_PARSING: Error parsing date: ${e.message}")
                                    "Unknown date"
                                }

                            })
                            // Fixes the row to the same post350 width as the image, so the
                            // left-aligned date lines up with the image's left edge instead of
                            // stretching across the Column.
                            Box(
                                modifier = Modifier.Companion.width(LocalAppDimens.current.post350),
                                contentAlignment = Alignment.Companion.TopStart,
                                propagateMinConstraints = false,
                                content = {
                                    Text(
                                        text = "Created on - $formattedDate",
                                        modifier = Modifier.Companion
                                            .fillMaxWidth()
                                            .padding(bottom = LocalAppDimens.current.small1),
                                        color = Color.Companion.White.copy(alpha = 0.8f),
                                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                        fontFamily = FontFamily(
                                            Font(
                                                resource = Res.font.Nunito_Regular
                                            )
                                        )
                                    )
                                }
                            )
                        }
                        println("DEBUG_POSTSCREEN_UI_RENDER: Rendering main image")
                        Box(
                            modifier = Modifier.Companion
                                .size(LocalAppDimens.current.post350)
                                .aspectRatio(1f)
                                .clip(shape = RoundedCornerShape(LocalAppDimens.current.pad16))
                                .graphicsLayer {
                                    // Reading scale.value inside the graphicsLayer block means a
                                    // scale change redraws only the layer and does not re-run
                                    // composition or layout, and the box keeps its post350 layout
                                    // size while it is scaled.
                                    scaleX = scale.value
                                    // Both axes use the same factor, so the image keeps its
                                    // proportions while it is scaled.
                                    scaleY = scale.value
                                },
                            contentAlignment = Alignment.Companion.TopStart,
                            propagateMinConstraints = false,
                            content = {
                                AsyncImage(
                                    model = finalImageUrl.value,
                                    contentDescription = "Full screen image",
                                    modifier = Modifier.Companion
                                        .fillMaxSize()
                                        .align(alignment = Alignment.Companion.Center)
                                        .clickable(
                                            interactionSource = interactionSource,
                                            indication = null,
                                            onClick = remember(
                                                analyticsViewModel,
                                                finalImageUrl,
                                                post,
                                                navController
                                            ) {
                                                {
                                                    // A tap on the image opens the image-only screen.
                                                    // This clickable takes the tap, so tapping the image
                                                    // does not also run the background-dismiss handler.
                                                    println("DEBUG_POSTSCREEN_IMAGE_CLICK: Image clicked, navigating to ImageOnlyScreen")
                                                    // The event name is prefixed with screenName, so the
                                                    // same image tap logs as a different event depending
                                                    // on which screen built this content.
                                                    analyticsViewModel.logEvent("$screenName image clicked for zoom")
                                                    // The image data is handed over through fields on
                                                    // ImageOnlyData that are written just before
                                                    // navigate; the route string carries no arguments of
                                                    // its own.
                                                    ImageOnlyData.imageUrl =
                                                        finalImageUrl.value
                                                    // When the post has not loaded yet, or has no owner
                                                    // username, an empty string is stored instead of
                                                    // null.
                                                    ImageOnlyData.ownerName =
                                                        post.value?.ownerUsername
                                                            ?: ""
                                                    // Navigates to the plain route, which pushes the
                                                    // image-only screen on top of this one in the back
                                                    // stack.
                                                    navController.navigate(NavRoutes.ImageOnlyScreen.route)
                                                }
                                            }
                                        ),
                                    contentScale = ContentScale.Companion.Crop
                                )
                                Box(
                                    modifier = Modifier.Companion
                                        .fillMaxWidth()
                                        .align(alignment = Alignment.Companion.BottomStart)
                                        .padding(
                                            horizontal = LocalAppDimens.current.pad16,
                                            vertical = LocalAppDimens.current.small1
                                        ),
                                    contentAlignment = Alignment.Companion.CenterStart,
                                    propagateMinConstraints = false,
                                    content = {
                                        if (isOwnPost) {
                                            // Only the post's owner sees the reaction totals;
                                            // other users react through the input field at the
                                            // bottom instead.
                                            println("DEBUG_POSTSCREEN_UI_RENDER: Rendering reaction count display for own post")
                                            // The empty-handled clickable takes taps on the
                                            // counter area, so they don't fall through to the
                                            // background handler and close the reaction selection
                                            // that the counter itself opens.
                                            Box(
                                                modifier = Modifier.Companion.clickable(
                                                    interactionSource = remember({ MutableInteractionSource() }),
                                                    indication = null,
                                                    onClick = remember { {
                                                        // Only logs; toggling the reaction selection happens
                                                        // through onReactionClick inside
                                                        // ReactionCountDisplay.
                                                        println("DEBUG_POSTSCREEN_UI_INTERACTION: Reaction count display clicked")
                                                    } }
                                                ),
                                                contentAlignment = Alignment.Companion.TopStart,
                                                propagateMinConstraints = false,
                                                content = {
                                                    ReactionCountDisplay(
                                                        reactions = reactions.value,
                                                        showReactionSelection = showReactionSelection.value,
                                                        onReactionClick = remember(viewModel) {
                                                            {
                                                                // The same control both opens and closes the
                                                                // reaction selection, depending on the current
                                                                // showReactionSelection value.
                                                                println("DEBUG_POSTSCREEN_UI_INTERACTION: Toggling reaction selection")
                                                                // When the selection is open, a tap on the
                                                                // background also closes it, through the dismiss
                                                                // lambda above.
                                                                viewModel.toggleReactionSelection()
                                                            }
                                                        }
                                                    )
                                                }
                                            )
                                        }
                                    }
                                )
                                val caption: String? = post.value?.caption?.takeIf { it.isNotEmpty() }
                                if (caption != null) {
                                    // The log shows at most 50 characters, with "..." added only
                                    // when the caption is longer. A 60-character caption logs its
                                    // first 50 plus "...", while a caption of exactly 50
                                    // characters logs in full. Empty and null captions never reach
                                    // this point because of takeIf.
                                    println("DEBUG_POSTSCREEN_UI_RENDER: Rendering caption: '${caption.take(50)}${if (caption.length > 50) "..." else ""}'")
                                    // Padding, then clip, then background, then padding again
                                    // gives a dark pill with inner spacing; the caption is limited
                                    // to two lines and ends with an ellipsis, so a long caption
                                    // cannot cover the whole image.
                                    Box(
                                        modifier = Modifier.Companion
                                            .align(alignment = Alignment.Companion.BottomCenter)
                                            .padding(LocalAppDimens.current.extraSmall)
                                            .clip(shape = RoundedCornerShape(20.dp))
                                            .background(
                                                color = Color.Companion.Black.copy(
                                                    alpha = 0.7f
                                                )
                                            )
                                            .padding(
                                                horizontal = LocalAppDimens.current.medium1,
                                                vertical = LocalAppDimens.current.small1
                                            ),
                                        contentAlignment = Alignment.Companion.Center,
                                        propagateMinConstraints = false,
                                        content = {
                                            Text(
                                                text = caption,
                                                color = Color.Companion.White,
                                                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                                                fontFamily = FontFamily(
                                                    Font(
                                                        resource = Res.font.Nunito_Medium
                                                    )
                                                ),
                                                textAlign = TextAlign.Companion.Center,
                                                overflow = TextOverflow.Companion.Ellipsis,
                                                softWrap = true,
                                                maxLines = 2,
                                                minLines = 1
                                            )
                                        }
                                    )
                                }
                            }
                        )
                        Spacer(modifier = Modifier.Companion.height(LocalAppDimens.current.vertical25))
                        println("DEBUG_POSTSCREEN_UI_RENDER: Rendering combined items list")
                        Box(
                            modifier = Modifier.Companion
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Companion.TopStart,
                            propagateMinConstraints = false,
                            content = {
                                LazyColumn(
                                    modifier = Modifier.Companion.fillMaxSize(),
                                    contentPadding = PaddingValues(
                                        start = LocalAppDimens.current.pad16,
                                        end = LocalAppDimens.current.pad16,
                                        bottom = LocalAppDimens.current.pad16
                                    ),
                                    content = {
                                        if (combinedItems.value.isEmpty()) {
                                            // An empty list shows one centred placeholder item, so
                                            // the weighted area is never left blank.
                                            println("DEBUG_POSTSCREEN_UI_RENDER: No combined items to display")
                                            // This placeholder is the only item in the LazyColumn
                                            // while combinedItems is empty.
                                            item(
                                                content = {
                                                    Text(
                                                        modifier = Modifier.Companion
                                                            .fillMaxWidth()
                                                            .padding(vertical = 16.dp),
                                                        text = "No comments or reactions yet.",
                                                        textAlign = TextAlign.Companion.Center,
                                                        fontFamily = FontFamily(
                                                            Font(resource = Res.font.Nunito_Regular)
                                                        )
                                                    )
                                                }
                                            )
                                        } else {
                                            // combinedItems.value is read while the lazy content
                                            // is built, so a new list from the view model rebuilds
                                            // the items.
                                            println("DEBUG_POSTSCREEN_UI_RENDER: Rendering ${combinedItems.value.size} combined items")
                                            // Taking the list once keeps the count check and the
                                            // items call working on the same snapshot.
                                            val currentCombinedItems: List<CommentReactionItem> =
                                                combinedItems.value
                                            // Each comment or reaction entry is drawn by
                                            // PostFullScreenListItem, which receives the analytics
                                            // and navigation objects so it can log events and
                                            // navigate on its own.
                                            items(currentCombinedItems) { item: CommentReactionItem ->
                                                PostFullScreenListItem(item, analyticsViewModel, navController)
                                            }
                                        }
                                    }
                                )
                            }
                        )
                        if (!isOwnPost) {
                            // Only other users' posts get the comment and reaction input; the
                            // owner gets the report row in the else branch instead.
                            println("DEBUG_POSTSCREEN_UI_RENDER: Rendering transforming input field for non-own post")
                            // This spacer exists only in this branch, so on the owner's own post
                            // the list runs straight down to the report row.
                            Spacer(modifier = Modifier.Companion.height(LocalAppDimens.current.vertical25))
                            // Every callback only sends the action on to the view model; the input
                            // field itself shows commentText, isInputReactionMode, userReactions
                            // and isCommentLoading as read from the holders here.
                            TransformingInputField(
                                text = commentText.value,
                                onTextChange = remember(viewModel) {
                                    { newText: String ->
                                        println("DEBUG_POSTSCREEN_UI_INTERACTION: Comment text changed - new length: ${newText.length}")
                                        // Each keystroke goes to the view model, and the new text
                                        // comes back through commentText, so the field shows the
                                        // state the view model holds.
                                        viewModel.updateCommentText(newText)
                                    }
                                },
                                onSendComment = remember(commentText, viewModel) {
                                    {
                                        // Reads commentText.value at tap time for the log;
                                        // addComment takes no argument, so the text that is sent
                                        // comes from the view model's own state.
                                        println("DEBUG_POSTSCREEN_UI_INTERACTION: Send comment clicked - text: '${commentText.value.take(50)}${if (commentText.value.length > 50) "..." else ""}'")
                                        // Sending uses the comment text already stored in the view
                                        // model through updateCommentText.
                                        viewModel.addComment()
                                    }
                                },
                                onToggleReactionMode = remember(isInputReactionMode, viewModel) {
                                    {
                                        // The logged value is the state before the toggle; the new
                                        // value arrives through isInputReactionMode on the next
                                        // recomposition.
                                        println("DEBUG_POSTSCREEN_UI_INTERACTION: Toggle reaction mode clicked - current state: ${isInputReactionMode.value}")
                                        // Input reaction mode can also be closed by a tap on the
                                        // background, through the dismiss lambda.
                                        viewModel.toggleInputReactionMode()
                                    }
                                },
                                isInputReactionMode = isInputReactionMode.value,
                                userReactions = userReactions.value,
                                onReactionSelected = remember(viewModel) {
                                    { reaction: ReactionType ->
                                        println("DEBUG_POSTSCREEN_UI_INTERACTION: Reaction selected from input mode: '${reaction}'")
                                        // The chosen reaction goes to a view-model method for
                                        // input mode, separate from the owner's reaction selection
                                        // overlay.
                                        viewModel.addReactionFromInputMode(
                                            reaction
                                        )
                                    }
                                },
                                isCommentLoading = isCommentLoading.value,
                                modifier = Modifier.Companion.fillMaxWidth(),
                                analyticsViewModel = analyticsViewModel
                            )
                        } else {
                            // In this branch isOwnPost is always true, so the value passed to
                            // OwnPostReportRow below is always true here.
                            println("DEBUG_POSTSCREEN_UI_RENDER: Skipping input field for own post")
                            // post.value may still be null here if the post has not loaded yet.
                            OwnPostReportRow(isOwnPost, post.value, analyticsViewModel)
                        }
                    }
                )
            }
        )
        // An invalid post id takes precedence: the general error overlay is checked only when the
        // id is valid, so at most one overlay is drawn at a time.
        if (!isValidPostId) {
            // Logged on every recomposition while the overlay is shown.
            println("DEBUG_POSTSCREEN_ERROR_OVERLAY: Showing invalid post ID error overlay")
            // The overlay fills the area with a 70% black scrim over the main content and shows a
            // fixed message.
            Box(
                modifier = Modifier.Companion
                    .fillMaxSize()
                    .background(color = Color.Companion.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Companion.Center,
                propagateMinConstraints = false,
                content = {
                    Text(
                        modifier = Modifier.Companion.padding(16.dp),
                        text = "Error: Invalid post ID. Cannot load post.",
                        color = errorColor,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        textAlign = TextAlign.Companion.Center
                    )
                }
            )
        } else if (error.value != null) {
            // The message is built by joining "Error: " with the view model's error text.
            println("DEBUG_POSTSCREEN_ERROR_OVERLAY: Showing general error overlay - error: '${error.value}'")
            // Same scrim layout as the invalid-id overlay, but its text comes from error.value and
            // uses the Nunito font.
            Box(
                modifier = Modifier.Companion
                    .fillMaxSize()
                    .background(color = Color.Companion.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Companion.Center,
                propagateMinConstraints = false,
                content = {
                    Text(
                        text = "Error: " + error.value,
                        modifier = Modifier.Companion.padding(16.dp),
                        color = errorColor,
                        fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                        textAlign = TextAlign.Companion.Center,
                        fontFamily = FontFamily(
                            Font(resource = Res.font.Nunito_Regular)
                        )
                    )
                }
            )
        }
        // The effect is in composition only while loading has finished, there is no error and a
        // post is present.
        if (!isLoading.value && error.value == null && post.value != null) {
            // Keyed on Unit, the log runs once each time the condition turns true; it does not run
            // again while the condition stays true, even if the counts change.
            LaunchedEffect(Unit) {
                // Counts are read when the effect starts, so they describe the state at the moment
                // the post first appears as loaded.
                println("DEBUG_POSTSCREEN_STATE: Post loaded - own post: $isOwnPost, post present: ${post.value != null}, items: ${combinedItems.value.size}, reactions: ${reactions.value.size}, user reactions: ${userReactions.value.size}")
            }
        }
    }
}
