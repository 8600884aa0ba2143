/*
 * Raises the shared latestTimestamp to the newest comment createdAt across the given posts, and
 * the caller reads the LongRef after run. If a post's query fails, it is logged and skipped.
 */
package org.elleria.peers.data.repository

import kotlin.jvm.internal.Ref

internal class LastActivityCommentScan(
    private val allPostIds: List<String>,
    private val repository: PeersRepositoryImpl,
    private val latestTimestamp: Ref.LongRef,
) {
    suspend fun run() {
        for (postId in allPostIds) {
            try {
                val entities = repository.database.commentDao().getCommentsForPostSuspend(postId)
                for (e in entities) {
                    // A strict greater-than leaves ties unchanged: 100 stays 100 when a comment
                    // also has 100.
                    if (e.createdAt > latestTimestamp.element) {
                        latestTimestamp.element = e.createdAt
                    }
                }
            } catch (e: Exception) {
                repository.logCacheTest("LAST_ACTIVITY", "Error getting comments for post $postId: ${e.message}")
            }
        }
    }
}
