/*
 * Reconciles the cached posts of one owner with a server snapshot of that owner's posts. Each
 * remote post is looked up by id in the cache. Missing posts, and posts that repo.hasPostChanged
 * reports as changed, are queued for insertion, while the rest are skipped. Cached ids absent from
 * the snapshot are queued for deletion. The queued writes are passed to
 * PeersRepositoryImplUpdatePostsIncrementally23 inside one database transaction, and errors are
 * logged and rethrown.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.PostEntity
import org.elleria.peers.models.Post

internal class PeersRepositoryImplUpdatePostsIncrementally2(
    private val remotePosts: List<Post>,
    private val repo: PeersRepositoryImpl
) {
    suspend operator fun invoke() {
        try {
            // Get cached posts for comparison - USING SUSPEND VERSION
            // Get the ownerId from the first post
            val ownerId = remotePosts.firstOrNull()?.ownerId ?: return
            val cachedPosts = repo.database.postDao().getUserPostsSuspend(ownerId)
            val cachedPostsMap = cachedPosts.associateBy { it.id }

            repo.logCacheTest("INCREMENTAL", "Found ${cachedPosts.size} cached posts")

            val toInsert = mutableListOf<PostEntity>()
            val toDelete = mutableListOf<String>()

            // Compare server snapshot with cache
            for (remotePost in remotePosts) {
                val cachedPost = cachedPostsMap[remotePost.id]

                when {
                    // New post from server (not in cache)
                    cachedPost == null -> {
                        toInsert.add(PostEntity.fromPost(remotePost))
                        repo.logCacheTest("INCREMENTAL", "NEW POST: ${remotePost.id}")
                    }
                    // Modified post
                    repo.hasPostChanged(cachedPost.toPost(), remotePost) -> {
                        toInsert.add(PostEntity.fromPost(remotePost))
                        repo.logCacheTest("INCREMENTAL", "MODIFIED POST: ${remotePost.id}")
                    }
                    else -> {
                        repo.logCacheTest("INCREMENTAL", "UNCHANGED POST: ${remotePost.id}")
                    }
                }
            }

            // Find posts that exist in cache but not on server (deleted posts)
            val remotePostIds = remotePosts.map { it.id }.toSet()
            for (cachedPost in cachedPosts) {
                if (cachedPost.id !in remotePostIds) {
                    toDelete.add(cachedPost.id)
                    repo.logCacheTest("INCREMENTAL", "DELETED POST: ${cachedPost.id}")
                }
            }

            repo.logCacheTest("INCREMENTAL", "Will insert: ${toInsert.size}, delete: ${toDelete.size}")

            // Execute database updates
            // Insert new/updated posts, then delete removed posts
            repo.database.runInTransaction {
                PeersRepositoryImplUpdatePostsIncrementally23(toInsert, repo, toDelete)()
            }

            if (toInsert.isEmpty() && toDelete.isEmpty()) {
                repo.logCacheTest("INCREMENTAL", "🚫 NO CHANGES - Database not updated")
            } else {
                repo.logCacheTest("INCREMENTAL", "✅ Database transaction completed - Flow should emit")
            }

        } catch (e: Exception) {
            repo.logCacheTest("INCREMENTAL", "❌ Error in incremental update: ${e.message}")
            // Unlike the comment update, the failure is passed on after logging, so the caller
            // decides how to handle it.
            throw e
        }
    }
}
