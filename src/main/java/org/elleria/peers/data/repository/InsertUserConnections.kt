/*
 * Copies remote connections into the local database, writing each connection row and then its
 * comments and reactions.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Connection

suspend fun insertUserConnections(remoteConnections: List<Connection>, repository: PeersRepositoryImpl){
    // An empty list writes nothing. Connections are stored one at a time in list order, so rows
    // written before a failing call are not undone here.
    for (connection in remoteConnections) {

        repository.database.connectionDao().insertConnection(ConnectionEntity.fromConnection(connection))
        repository.database.commentDao().insertComments(connection.comments.map { comment -> CommentEntity.fromComment(comment)})
        repository.database.reactionDao().insertReactions(connection.reactions.map { reaction -> ReactionEntity.fromReaction(reaction)})
    }
}
