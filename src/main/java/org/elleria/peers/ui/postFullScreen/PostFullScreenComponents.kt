/*
 * Compose pieces for the full-screen post view: reaction pills, the reaction summary, a comment
 * field that switches into a row of reactions, comment and reaction rows, and a generic dropdown.
 * Every reaction button defined here is an EmojiBubble that differs only in selection tint and an
 * optional label, and the emojis come from the ReactionType mapping at the top. Apart from
 * analytics events, the widgets change no data: they keep only local flags such as menu,
 * confirmation or expansion, and report taps through callbacks, leaving the comment text and the
 * reaction mode to the caller.
 */
package org.elleria.peers.ui.postFullScreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import org.elleria.peers.models.CommentReactionItem
import org.elleria.peers.models.ReactionType
import org.elleria.peers.theme.LocalAppDimens
import org.elleria.peers.ui.analytics.AnalyticsViewModel
import peers.composeapp.generated.resources.Nunito_Medium
import peers.composeapp.generated.resources.Nunito_Regular
import peers.composeapp.generated.resources.Res
import peers.composeapp.generated.resources.ic_emoji

// The emoji each stored reaction code stands for.
fun getEmojiForReactionType(reactionType: ReactionType): String = when (reactionType) {
    // The when has no else branch, so adding a ReactionType entry fails to compile until it gets
    // an emoji here.
    ReactionType.LIKE -> "🔥"
    ReactionType.LOVE -> "❤️"
    ReactionType.LAUGH -> "😂"
    ReactionType.WOW -> "😮"
    ReactionType.SAD -> "😢"
    ReactionType.ANGRY -> "😡"
}

/**
 * The extension has the same JVM signature as the function above, taking one ReactionType
 * argument, so JvmName gives it a different JVM name; Kotlin callers still write
 * reactionType.getEmojiForReactionType().
 */
@JvmName("emojiOf")
fun ReactionType.getEmojiForReactionType(): String = getEmojiForReactionType(this)

/**
 * The pill that every reaction button here is drawn with. A null onClick leaves it without a click
 * handler, and a non-null label is shown after the emoji.
 */
@Composable
private fun EmojiBubble(emoji: String, isSelected: Boolean, onClick: (() -> Unit)?, label: String? = null) {
    // clip comes first so both the tint and the click ripple are cut to the pill shape, and
    // padding comes last so the padded area is clickable too. Selected bubbles use 0.3 white
    // alpha, others 0.1.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (isSelected) Color.White.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.1f))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = emoji, fontSize = MaterialTheme.typography.titleLarge.fontSize)
        if (label != null) {
            // The leading space separates the label from the emoji; for example, a count of 3
            // becomes " 3".
            Text(text = " $label", color = Color.White, fontSize = MaterialTheme.typography.titleSmall.fontSize)
        }
    }
}

/**
 * Always shows the count, even 0, and is drawn as selected unless the caller says otherwise.
 */
@Composable
fun ReactionButton(emoji: String, countOfSelectedReactions: Int, isSelected: Boolean = true, onClick: () -> Unit) =
    EmojiBubble(emoji, isSelected, onClick, countOfSelectedReactions.toString())

/**
 * hasReactions alone decides the label: when it is false, the count is hidden whatever its value.
 */
@Composable
fun EnhancedReactionButton(emoji: String, count: Int, isSelected: Boolean, hasReactions: Boolean, onClick: () -> Unit) =
    EmojiBubble(emoji, isSelected, onClick, if (hasReactions) count.toString() else null)

/**
 * Same as TransformingReactionButton: the emoji only, with no label.
 */
@Composable
fun InputReactionButton(emoji: String, isSelected: Boolean, onClick: () -> Unit) =
    EmojiBubble(emoji, isSelected, onClick)

@Composable
fun TransformingReactionButton(emoji: String, isSelected: Boolean, onClick: () -> Unit) =
    EmojiBubble(emoji, isSelected, onClick)

/**
 * The owner's reaction counts over the image: the types that have reactions, or every type with
 * its count while the selection is open. Any tap toggles the selection.
 */
@Composable
fun ReactionCountDisplay(
    reactions: Map<ReactionType, Int>,
    showReactionSelection: Boolean,
    onReactionClick: () -> Unit
) {
    // With the selection open, every ReactionType entry is listed in declaration order. With it
    // closed, only the map's keys are listed, ordered by their value field, so a key mapped to 0
    // is still shown.
    val types = if (showReactionSelection) ReactionType.entries else reactions.keys.sortedBy { it.value }
    // Only reachable when the selection is closed and the map is empty. A single "0 reactions"
    // bubble stands in, and tapping it still toggles the selection.
    if (types.isEmpty()) {
        EmojiBubble(emoji = "0", isSelected = false, onClick = onReactionClick, label = "reactions")
        return
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The result of ReactionSelectionRowItem is invoked with the item scope and the index; the
        // wrapper lambda passes every tap on to onReactionClick.
        items(types.size) { index ->
            ReactionSelectionRowItem(types, reactions) { onReactionClick() }(this, index)
        }
    }
}

/**
 * The comment field for someone else's post. The emoji button switches the field into a row of
 * reactions (ReactionModeItem); outside that mode the user's own reactions show beside the field.
 */
@Composable
fun TransformingInputField(
    text: String,
    onTextChange: (String) -> Unit,
    onSendComment: () -> Unit,
    onToggleReactionMode: () -> Unit,
    isInputReactionMode: Boolean,
    userReactions: Set<ReactionType>,
    onReactionSelected: (ReactionType) -> Unit,
    isCommentLoading: Boolean,
    modifier: Modifier = Modifier,
    analyticsViewModel: AnalyticsViewModel
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(LocalAppDimens.current.pad16))
            .background(Color.White.copy(alpha = 0.1f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button logs an event and asks the caller to flip the mode. The field holds no mode
        // of its own, so nothing changes until isInputReactionMode comes back changed.
        IconButton(onClick = {
            analyticsViewModel.logEvent("PostFull reaction mode clk")
            onToggleReactionMode()
        }) {
            Icon(painter = painterResource(Res.drawable.ic_emoji), contentDescription = "Reactions", tint = Color.White)
        }
        // In reaction mode, the text field, the user's reaction pills and the send button are not
        // composed. The text is held by the caller, so it comes back when the mode is left.
        if (isInputReactionMode) {
            val types = ReactionType.entries
            LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(types.size) { index ->
                    ReactionModeItem(types, userReactions, { analyticsViewModel.logEvent("PostFull reaction clk") }, onReactionSelected)(this, index)
                }
            }
        } else {
            // Transparent container colours let the row's rounded, translucent background show
            // through the field.
            TextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Add a comment...", fontFamily = FontFamily(Font(Res.font.Nunito_Regular))) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White
                )
            )
            if (userReactions.isNotEmpty()) {
                // At most three of the user's reactions are shown, ordered by value; with five,
                // three pills appear and the overflow label below is added.
                val mine = userReactions.sortedBy { it.value }.take(3)
                LazyRow {
                    items(mine.size) { index -> MultipleReactionButtonItem(mine)(this, index) }
                    // The overflow label gets the whole set, not just the hidden part.
                    if (userReactions.size > 3) item { MultipleReactionOverflowLabel(userReactions)(this) }
                }
            }
            // While a comment is being sent, the spinner replaces the send button, so a second
            // send cannot be tapped.
            if (isCommentLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp).padding(end = 8.dp), color = Color.White)
            } else {
                IconButton(onClick = onSendComment) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Send comment", tint = Color.White)
                }
            }
        }
    }
}

/**
 * A comment's text, cut to maxLines until it is tapped.
 */
@Composable
fun ExpandableTextContent(
    text: String,
    maxLines: Int,
    isExpanded: Boolean,
    onExpandedClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole text is the tap target. Collapsed, it ends with an ellipsis after maxLines;
    // expanded, it has no line limit.
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onExpandedClick),
        color = Color.White,
        fontSize = MaterialTheme.typography.titleMedium.fontSize,
        fontFamily = FontFamily(Font(Res.font.Nunito_Regular)),
        maxLines = if (isExpanded) Int.MAX_VALUE else maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * An emoji with the author's name after it, the name dimmed to 0.8 alpha.
 */
@Composable
fun ReactionItemContent(emoji: String, author: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text = emoji, fontSize = MaterialTheme.typography.headlineSmall.fontSize)
        Text(
            text = " $author",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
    }
}

/**
 * One comment or reaction with its author's name above it.
 */
@Composable
fun CombinedCommentReactionItem(item: CommentReactionItem, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            text = item.authorUsername,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontFamily = FontFamily(Font(Res.font.Nunito_Medium))
        )
        // Comments show their text and reactions their emoji, both below the dimmed author name.
        when (item) {
            is CommentReactionItem.CommentItem -> Text(text = item.text, color = Color.White)
            is CommentReactionItem.ReactionItem -> Text(text = item.reactionEmoji)
        }
    }
}

/**
 * A comment in the list. Its own author gets a delete icon that opens a confirmation; anyone else
 * gets an options menu with Report. Each control hands the comment to its callback.
 */
@Composable
fun CommentItem(
    item: CommentReactionItem.CommentItem,
    onReportClick: (CommentReactionItem.CommentItem) -> Unit,
    onDeleteClick: (CommentReactionItem.CommentItem) -> Unit,
    onDeleteIconClicked: (CommentReactionItem.CommentItem) -> Unit,
    onDeleteCancelClick: (CommentReactionItem.CommentItem) -> Unit,
    onDeleteConfirmClick: (CommentReactionItem.CommentItem) -> Unit
) {
    // Compared with the signed-in Firebase user. With nobody signed in, the right side is null, so
    // a non-null authorId counts as someone else's comment.
    val isOwnComment = item.authorId == Firebase.auth.currentUser?.uid
    // Both flags live in this item's remembered state and are lost if the item leaves composition,
    // for example when it is scrolled out of a lazy list.
    var showMenu by remember { mutableStateOf(false) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The expansion flag is remembered per lazy item.
            // items() is given no key, so the flag follows the
            // position rather than the comment. If items are
            // inserted or reordered above, an expanded state can
            // move to a different comment.
            var isExpanded: Boolean by remember { mutableStateOf(false) }
            ExpandableTextContent(
                text = item.text,
                maxLines = 2,
                isExpanded = isExpanded,
                onExpandedClick = { isExpanded = !isExpanded },
                modifier = Modifier.Companion.weight(1f).padding(
                    vertical = LocalAppDimens.current.extraSmall1
                )
            )
            // The delete icon reports the tap first, then opens the inline confirmation below the
            // row.
            if (isOwnComment) {
                IconButton(onClick = {
                    onDeleteIconClicked(item)
                    showDeleteConfirmation = true
                }) {
                    Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete comment", tint = Color.White)
                }
            } else {
                // The Box anchors the DropdownMenu to the options icon.
                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Comment options", tint = Color.White)
                    }
                    // Tapping outside closes the menu without reporting anything.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Report") },
                            onClick = {
                                showMenu = false
                                onReportClick(item)
                            }
                        )
                    }
                }
            }
        }
        // Shown under the comment row, not as a dialog, until Cancel or Delete is tapped.
        if (showDeleteConfirmation) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Delete this comment?", color = Color.White, modifier = Modifier.weight(1f))
                // Cancel hides the row and reports only through onDeleteCancelClick.
                TextButton(onClick = {
                    showDeleteConfirmation = false
                    onDeleteCancelClick(item)
                }) { Text("Cancel", color = Color.White) }
                // Delete hides the row, then calls onDeleteConfirmClick and onDeleteClick in that
                // order, so a caller that hooks both sees two calls for one deletion.
                TextButton(onClick = {
                    showDeleteConfirmation = false
                    onDeleteConfirmClick(item)
                    onDeleteClick(item)
                }) { Text("Delete", color = Color.White) }
            }
        }
    }
}

/**
 * The vertical padding matches the spacing CommentItem gives its text.
 */
@Composable
fun ReactionGridItem(reactionItem: CommentReactionItem.ReactionItem) {
    ReactionItemContent(
        emoji = reactionItem.reactionEmoji,
        author = reactionItem.authorUsername,
        modifier = Modifier.Companion.padding(
            vertical = LocalAppDimens.current.extraSmall1
        )
    )
}

// Reasons the owner's "Report as user" dropdown offers; each title maps back to its name.
enum class OptionType(val title: String) {
    SPAM("Spam"),
    INAPPROPRIATE("Inappropriate"),
    HARASSMENT("Harassment"),
    OTHER("Other")
}

/**
 * A dropdown opened by tapping triggerButtonCompose; choosing an option closes it.
 */
@Composable
fun DropdownTypeB(
    placeholder: String,
    options: List<String>,
    modifier: Modifier = Modifier,
    onOptionSelected: (String) -> Unit,
    triggerButtonCompose: @Composable () -> Unit
) {
    // A local open flag; the caller only learns of a choice, never of the menu opening or closing.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The click handler is on this wrapper, so the trigger content needs no click handling of
        // its own. The placeholder is never drawn; it only becomes the accessibility description.
        Box(modifier = Modifier.clickable { expanded = true }.semantics { contentDescription = placeholder }) {
            triggerButtonCompose()
        }
        // Dismissing by tapping outside closes the menu without calling onOptionSelected.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Options appear in list order and the chosen string itself is passed back, so
            // duplicate strings cannot be told apart.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded = false
                        onOptionSelected(option)
                    }
                )
            }
        }
    }
}
