/*
 * Applies precomputed reaction changes to the reaction table: one batch insert of new or changed
 * entities, then one delete call per removed reaction id. An empty list skips its step entirely.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.ReactionEntity

internal class PeersRepositoryImplUpdateReactionsIncrementally23(
    private val reactionsToInsert: List<ReactionEntity>,
    private val repo: PeersRepositoryImpl,
    private val reactionsToDelete: List<String>
) {
    suspend operator fun invoke() {
        if (reactionsToInsert.isNotEmpty()) {
            repo.database.reactionDao().insertReactions(reactionsToInsert)
            repo.logCacheTest("REACTIONS_UPDATE", "✅ Inserted ${reactionsToInsert.size} reactions")
        }
        // Deletes run after the insert, so an id present in both lists ends up removed.
        if (reactionsToDelete.isNotEmpty()) {
            for (reactionId in reactionsToDelete) {
                repo.database.reactionDao().deleteReaction(reactionId)
            }
            repo.logCacheTest("REACTIONS_UPDATE", "✅ Deleted ${reactionsToDelete.size} reactions")
        }
    }
}
