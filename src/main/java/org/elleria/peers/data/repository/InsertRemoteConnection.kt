/*
 * Splits a remote connection into its connection row and its nested comment and reaction lists,
 * and writes each with a separate DAO call.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.data.local.db.entities.ConnectionEntity
import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Connection

/**
 * Writes a connection plus all of its remote-provided comments and reactions to Room.
 */
internal suspend fun PeersRepositoryImpl.insertRemoteConnection(remoteConnection: Connection) {
    // The connection row goes first, then comments, then reactions; the list inserts run even when
    // the lists are empty.
    database.connectionDao().insertConnection(ConnectionEntity.fromConnection(remoteConnection))
    database.commentDao().insertComments(remoteConnection.comments.map { CommentEntity.fromComment(it) })
    database.reactionDao().insertReactions(remoteConnection.reactions.map { ReactionEntity.fromReaction(it) })
}
