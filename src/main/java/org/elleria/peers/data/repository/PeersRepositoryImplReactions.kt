/*
 * Writes reaction cache changes to the local database, inserting the given entities before
 * deleting reactions by id, and logs each step that had work.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.ReactionEntity

internal suspend fun PeersRepositoryImpl.applyReactionChanges(
    reactionsToInsert: List<ReactionEntity>,
    reactionsToDelete: List<String>
) {
    // An empty list skips both the DAO call and its log line.
    if (reactionsToInsert.isNotEmpty()) {
        database.reactionDao().insertReactions(reactionsToInsert)
        logCacheTest("REACTIONS_UPDATE", "✅ Inserted ${reactionsToInsert.size} reactions")
    }

    if (reactionsToDelete.isNotEmpty()) {
        // Deletes run one DAO call per id, in list order.
        reactionsToDelete.forEach { reactionId ->
            database.reactionDao().deleteReaction(reactionId)
        }
        logCacheTest("REACTIONS_UPDATE", "✅ Deleted ${reactionsToDelete.size} reactions")
    }
}
