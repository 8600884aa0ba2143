/*
 * Holds a Reaction as a local-database row; toReaction and fromReaction copy all six fields by
 * name with no conversion, so a round trip keeps every value unchanged.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.Reaction

data class ReactionEntity(
    val id: String,
    val postId: String,
    val uid: String,
    val authorUsername: String,
    val reaction: Int,
    val createdAt: Long
) {
    fun toReaction(): Reaction {
        return Reaction(
            id = id,
            postId = postId,
            uid = uid,
            authorUsername = authorUsername,
            reaction = reaction,
            createdAt = createdAt
        )
    }
    
    companion object {
        /**
         * The reaction value is passed through as the raw Int, so no range or meaning is checked
         * at this layer.
         */
        fun fromReaction(reaction: Reaction): ReactionEntity {
            return ReactionEntity(
                id = reaction.id,
                postId = reaction.postId,
                uid = reaction.uid,
                authorUsername = reaction.authorUsername,
                reaction = reaction.reaction,
                createdAt = reaction.createdAt
            )
        }
    }
}
