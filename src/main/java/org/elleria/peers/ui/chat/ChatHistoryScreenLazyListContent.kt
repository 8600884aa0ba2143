/*
 * Adds one conversation's history to a LazyListScope. It reads the posts, with their comments and
 * reactions, from the State, and turns each into a ChatInteraction that records whether myUserId
 * made it and links comments and reactions back to their post. Everything is then sorted by
 * timestamp, newest first, so a comment can end up apart from its post. Each row is drawn by
 * ChatInteractionItem, and a spacer closes the list.
 */
package org.elleria.peers.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import org.elleria.peers.models.ReactionType
import org.elleria.peers.ui.analytics.AnalyticsViewModel

/**
 * The history list: each post with its comments and reactions as one timeline.
 */
fun chatHistoryScreenLazyListContent(
    state: State<List<PostWithInteractions>>,
    screenName: String,
    chatViewModel: ChatHistoryViewModel,
    analyticsViewModel: AnalyticsViewModel,
    navController: NavController,
    myUserId: String,
    scope: LazyListScope
) {
    // Flatten posts with their comments and reactions into one list, newest first
    val allInteractions = buildList<ChatInteraction> {
        // Within a post, the order is post, comments, reactions. Since sortedByDescending is
        // stable, this order matters only for equal timestamps. Example: post at 100, comment at
        // 300, reaction at 200 sort to comment, reaction, post. Each reaction's emoji is looked up
        // here through ReactionType.fromValue.
        state.value.forEach { postWithInteractions ->
            // Add post first
            this.add(
                ChatInteraction.PostInteraction(
                    post = postWithInteractions.post,
                    isCurrentUserPost = postWithInteractions.post.ownerId == myUserId
                )
            )

            // Add comments
            postWithInteractions.comments.forEach { comment ->
                this.add(
                    ChatInteraction.CommentInteraction(
                        comment = comment,
                        isCurrentUserComment = comment.authorId == myUserId,
                        relatedPost = postWithInteractions.post
                    )
                )
            }

            // Add reactions
            postWithInteractions.reactions.forEach { reaction ->
                this.add(
                    ChatInteraction.ReactionInteraction(
                        reaction = reaction,
                        emoji = chatViewModel.getReactionEmoji(
                            ReactionType.fromValue(reaction.reaction)
                        ),
                        isCurrentUserReaction = reaction.uid == myUserId,
                        relatedPost = postWithInteractions.post
                    )
                )
            }
        }
    }
        // Then sort by timestamp descending
        .sortedByDescending { it.timestamp }

    // Display all interactions in the sorted order
    scope.items(allInteractions.size) { index ->
        ChatInteractionItem(
            interaction = allInteractions[index],
            analyticsViewModel = analyticsViewModel,
            navController = navController,
            screenName = screenName
        )
    }

    // Add spacing
    scope.item {
        // This spacer is added after every row, so it is the last item in scope order. It is still
        // added when the list holds no posts, leaving a 4dp item alone.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
