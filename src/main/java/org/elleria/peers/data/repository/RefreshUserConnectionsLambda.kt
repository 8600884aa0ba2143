/*
 * Writes remote connections into the local database through the repository's DAOs, one connection
 * at a time, each row followed by that connection's comments and then its reactions.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Connection

/**
 * Stores each remote connection with its comments and reactions in the local database
 */
class RefreshUserConnectionsLambda (
    private val remoteConnections: List<Connection>,
    private val repository: PeersRepositoryImpl
) {
        suspend operator fun invoke() {
            // Connections are handled in list order; an empty list writes nothing.
            remoteConnections.forEach { connection ->
                repository.database.connectionDao().insertConnection(
                    ConnectionEntity.fromConnection(connection)
                )

                // Comment and reaction lists are passed to the DAOs even when empty.
                repository.database.commentDao().insertComments(
                    connection.comments.map { CommentEntity.fromComment(it) }
                )

                repository.database.reactionDao().insertReactions(
                    connection.reactions.map { ReactionEntity.fromReaction(it) }
                )
            }
        }

}
