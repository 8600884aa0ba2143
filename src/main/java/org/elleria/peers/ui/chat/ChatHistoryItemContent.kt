/*
 * Renders one chat history entry by matching the interaction's subtype and passing its post,
 * comment or reaction data to the matching item composable. Only post items get a click handler.
 * It logs an analytics event and then opens the full-screen image route.
 */
package org.elleria.peers.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import org.elleria.peers.navigation.ImageFullScreenData
import org.elleria.peers.navigation.NavRoutes
import org.elleria.peers.ui.analytics.AnalyticsViewModel

/**
 * Draws one interaction. Each interaction type maps to its own item composable.
 */
@Composable
fun ChatInteractionItem(
  interaction: ChatInteraction,
  analyticsViewModel: AnalyticsViewModel,
  navController: NavController,
  screenName: String,
) {
    val item = interaction
    when (item) {
      is ChatInteraction.PostInteraction -> {
        ChatPostItem(
          post = item.post,
          isOwn = item.isCurrentUserPost,
          onImageClick =
            remember(analyticsViewModel, item, navController) {
              { imageUrl: String ->
                analyticsViewModel.logEvent("$screenName image clicked")
                println("DEBUG_CHAT_HISTORY: Post image clicked: ${item.post.id}")
                // Only the first 50 characters of the URL are printed.
                println("DEBUG_CHAT_HISTORY: Using resolved URL: ${imageUrl.take(50)}...")
                // The route takes no arguments, so the URL and post id are handed over through the
                // shared ImageFullScreenData object. They must be set before navigate is called.
                ImageFullScreenData.imageUrl = imageUrl
                ImageFullScreenData.postId = item.post.id
                navController.navigate(NavRoutes.ImageFullScreen.route)
              }
            },
        )
      }
      is ChatInteraction.CommentInteraction -> {
        ChatCommentItem(
          comment = item.comment,
          isOwn = item.isCurrentUserComment,
          post = item.relatedPost,
        )
      }
      is ChatInteraction.ReactionInteraction -> {
        ChatReactionItem(
          emoji = item.emoji,
          timestamp = item.reaction.createdAt,
          isOwn = item.isCurrentUserReaction,
          post = item.relatedPost,
        )
      }
    }
}
