/*
 * Applies precomputed post changes: one batch insert of new or updated entities, then one delete
 * call per removed id. An empty list skips its step, so an empty change set touches no table.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.PostEntity

internal class PeersRepositoryImplUpdatePostsIncrementally23(
    private val postsToInsert: List<PostEntity>,
    private val repo: PeersRepositoryImpl,
    private val postsToDelete: List<String>

) {
    suspend operator fun invoke() {
        if (postsToInsert.isNotEmpty()) {
            repo.database.postDao().insertPosts(postsToInsert)
            repo.logCacheTest("INCREMENTAL", "✅ Inserted ${postsToInsert.size} posts")
        }

        if (postsToDelete.isNotEmpty()) {
            for (postId in postsToDelete) {
                repo.database.postDao().deletePost(postId)
            }
            repo.logCacheTest("INCREMENTAL", "✅ Deleted ${postsToDelete.size} posts")
        }
    }
}
