/*
 * Converts fetched Reaction models into ReactionEntity rows and writes them all in one DAO call.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.ReactionEntity
import org.elleria.peers.models.Reaction

internal suspend fun PeersRepositoryImpl.insertReactions(remoteReactions: List<Reaction>) {
    val reactionEntities =
        remoteReactions.map { reaction ->
            ReactionEntity.fromReaction(reaction)
        }

    // An empty input still reaches the DAO, as an empty list.
    database.reactionDao().insertReactions(reactionEntities)
}
