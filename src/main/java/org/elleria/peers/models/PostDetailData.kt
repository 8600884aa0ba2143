/*
 * Holds a post with its comments and reactions, and derives a merged timeline, per-type reaction
 * counts and one user's reaction types.
 */
package org.elleria.peers.models

// Modelo de datos para el detalle del post
data class PostDetailData(
    val post: Post,
    val comments: List<Comment>,
    val reactions: List<Reaction>,
    val commentAuthors: Map<String, FirestoreUser> = emptyMap(),
    val commentUsernames: Map<String, String> = emptyMap(),
    val combinedItems: List<CommentReactionItem> = emptyList()
) {
    /**
     * Puts comments first, then reactions, and sorts by createdAt; the sort is stable, so when
     * timestamps are equal, comments stay ahead of reactions.
     */
    fun getCombinedItemsSorted(): List<CommentReactionItem> =
        (comments.map { it.toCommentReactionItem() } + reactions.map { it.toCommentReactionItem() })
            .sortedBy { it.createdAt }

    fun getReactionCounts(): Map<ReactionType, Int> {
        // Any unrecognised reaction code is counted as LIKE.
        return reactions.groupingBy { ReactionType.fromValue(it.reaction) }.eachCount()
    }

    fun getUserReactionTypes(userId: String): Set<ReactionType> {
        return reactions
            .filter { it.uid == userId }
            .map { ReactionType.fromValue(it.reaction) }
            .toSet()
    }
}
