/*
 * Converts domain Comment and Reaction objects into the matching CommentReactionItem subclass by
 * copying fields across. The reaction mapping also renames uid to authorId and derives an emoji
 * from the numeric code.
 */
@file:JvmName("CommentReactionItemKt")

package org.elleria.peers.models

fun Comment.toCommentReactionItem(): CommentReactionItem.CommentItem =
    CommentReactionItem.CommentItem(
        id = this.id,
        authorId = this.authorId,
        authorUsername = this.authorUsername,
        createdAt = this.createdAt,
        postId = this.postId,
        text = this.text,
    )

fun Reaction.toCommentReactionItem(): CommentReactionItem.ReactionItem {
    // Codes 0 to 5 each select one emoji. Any other code, such as 7, takes the else branch, while
    // reactionType below still records 7 unchanged.
    val emoji =
        when (this.reaction) {
            0 -> "🔥"
            1 -> "❤️"
            2 -> "😂"
            3 -> "😮"
            4 -> "😢"
            5 -> "😡"
            else -> ""
        }

    return CommentReactionItem.ReactionItem(
        id = this.id,
        authorId = this.uid,
        authorUsername = this.authorUsername,
        createdAt = this.createdAt,
        postId = this.postId,
        reactionType = this.reaction,
        reactionEmoji = emoji,
    )
}
