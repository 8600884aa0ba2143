/*
 * Models comments and reactions as one sealed type, so a single list can hold both. They share an
 * id, author and creation time. Consumers split them with an exhaustive when over the two
 * subclasses.
 */
package org.elleria.peers.models

sealed class CommentReactionItem {
    abstract val id: String

    abstract val authorId: String

    abstract val authorUsername: String

    abstract val createdAt: Long

    data class CommentItem(
        override val id: String,
        override val authorId: String,
        override val authorUsername: String,
        override val createdAt: Long,
        val postId: String,
        val text: String,
    ) : CommentReactionItem()

    /**
     * reactionType keeps the raw numeric code, and reactionEmoji holds its display form derived
     * from that code.
     */
    data class ReactionItem(
        override val id: String,
        override val authorId: String,
        override val authorUsername: String,
        override val createdAt: Long,
        val postId: String,
        val reactionType: Int,
        val reactionEmoji: String,
    ) : CommentReactionItem()
}
