/*
 * Raises the shared latestTimestamp to the newest reaction createdAt across the given posts.
 * Passing the same LongRef as the comment scan yields the latest of both.
 */
package org.elleria.peers.data.repository

import kotlin.jvm.internal.Ref

internal class LastActivityReactionScan(
    private val allPostIds: List<String>,
    private val repository: PeersRepositoryImpl,
    private val latestTimestamp: Ref.LongRef,
) {
    suspend fun run() {
        for (postId in allPostIds) {
            try {
                val entities = repository.database.reactionDao().getReactionsForPostSuspend(postId)
                for (e in entities) {
                    // Only a newer createdAt replaces the value, so the ref never decreases.
                    if (e.createdAt > latestTimestamp.element) {
                        latestTimestamp.element = e.createdAt
                    }
                }
            } catch (e: Exception) {
                repository.logCacheTest("LAST_ACTIVITY", "Error getting reactions for post $postId: ${e.message}")
            }
        }
    }
}
