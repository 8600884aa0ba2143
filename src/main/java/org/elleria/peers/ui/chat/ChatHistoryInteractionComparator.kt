/*
 * Sorts chat interactions by creation time, newest first, reading createdAt from whichever post,
 * comment or reaction each interaction wraps.
 */
package org.elleria.peers.ui.chat

// Orders interactions newest first.
private class ChatHistoryInteractionComparator : Comparator<ChatInteraction> {
    /**
     * The arguments are swapped so the order is reversed. If first was created at 10 and second at
     * 20, compareValues(20, 10) is positive, so first sorts after second.
     */
    override fun compare(first: ChatInteraction, second: ChatInteraction): Int {
        return compareValues(
            when (second) {
                is ChatInteraction.PostInteraction -> {
                    second.post.createdAt
                }
                is ChatInteraction.CommentInteraction -> {
                    second.comment.createdAt
                }
                is ChatInteraction.ReactionInteraction -> {
                    second.reaction.createdAt
                }
            },
            when (first) {
                is ChatInteraction.PostInteraction -> {
                    first.post.createdAt
                }
                is ChatInteraction.CommentInteraction -> {
                    first.comment.createdAt
                }
                is ChatInteraction.ReactionInteraction -> {
                    first.reaction.createdAt
                }
            }
        )
    }
}
