package org.elleria.peers.ui.chat

import org.elleria.peers.models.Comment
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction

/**
 * Sealed, so a when over these cases can be exhaustive without an else branch and must handle any
 * case added here.
 */
sealed class ChatInteraction {
    // When the post, comment or reaction was created, for ordering the timeline.
    val timestamp: Long
        get() = when (this) {
            is PostInteraction -> post.createdAt
            is CommentInteraction -> comment.createdAt
            is ReactionInteraction -> reaction.createdAt
        }

    data class PostInteraction(
        val post: Post,
        val isCurrentUserPost: Boolean
    ) : ChatInteraction()

    data class CommentInteraction(
        val comment: Comment,
        val isCurrentUserComment: Boolean,
        val relatedPost: Post? = null // Optional reference to the post this comment is about
    ) : ChatInteraction()

    data class ReactionInteraction(
        val reaction: Reaction,
        val emoji: String,
        val isCurrentUserReaction: Boolean,
        val relatedPost: Post? = null // Optional reference to the post this reaction is about
    ) : ChatInteraction()
}
