/*
 * Converts between the Connection model and its row form. fromConnection copies the nine row
 * fields and drops comments and reactions. Going the other way, the caller supplies those two
 * lists or gets empty ones, so Connection to entity and back keeps them only if they are passed in
 * again.
 */
package org.elleria.peers.data.local.db.entities

import org.elleria.peers.models.Comment
import org.elleria.peers.models.Connection
import org.elleria.peers.models.Reaction

/**
 * Local copy of a Connection without its comments and reactions, which have their own tables.
 */
data class ConnectionEntity(
    val id: String,
    val user1Id: String,
    val user1Name: String,
    val postsUser1: List<String>,
    val user2Id: String,
    val user2Name: String,
    val postsUser2: List<String>,
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * Yields a Connection with empty comments and reactions.
     */
    fun toConnection(): Connection = toConnectionWithCommentsAndReactions()

    /**
     * Pass the separately loaded comments and reactions to rebuild a full Connection; every other
     * field comes straight from the row.
     */
    fun toConnectionWithCommentsAndReactions(
        comments: List<Comment> = emptyList(),
        reactions: List<Reaction> = emptyList()
    ): Connection {
        return Connection(
            id = id,
            user1Id = user1Id,
            user1Name = user1Name,
            postsUser1 = postsUser1,
            user2Id = user2Id,
            user2Name = user2Name,
            postsUser2 = postsUser2,
            createdAt = createdAt,
            updatedAt = updatedAt,
            comments = comments,
            reactions = reactions
        )
    }

    companion object {
        /**
         * Copies only the row fields; the connection's comments and reactions are not kept in this
         * entity.
         */
        fun fromConnection(connection: Connection): ConnectionEntity {
            return ConnectionEntity(
                id = connection.id,
                user1Id = connection.user1Id,
                user1Name = connection.user1Name,
                postsUser1 = connection.postsUser1,
                user2Id = connection.user2Id,
                user2Name = connection.user2Name,
                postsUser2 = connection.postsUser2,
                createdAt = connection.createdAt,
                updatedAt = connection.updatedAt
            )
        }
    }
}
