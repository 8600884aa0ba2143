/*
 * Converts remote comments to Room entities and stores them with a single insertComments call.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

internal suspend fun PeersRepositoryImpl.insertRemoteComments(remoteComments: List<Comment>) {
    database.commentDao().insertComments(remoteComments.map { CommentEntity.fromComment(it) })
}
