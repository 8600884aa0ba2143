/*
 * Reconciles the cached comments of one post with a server snapshot of that post's comments. Each
 * remote comment is looked up by id in the cache. Unseen ids are queued for insertion and their
 * authors collected, and ids whose text differs are queued for re-insertion. Cached ids absent
 * from the snapshot are queued for deletion. Authors are cached before the inserts and deletes run
 * together in one database transaction, and any exception is only logged, never passed to the
 * caller.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.models.Comment

internal class PeersRepositoryImplUpdateCommentsIncrementally2(
    private val remoteComments: List<Comment>,
    private val repo: PeersRepositoryImpl
){
    suspend operator fun invoke() {
       try {
            // An empty snapshot returns before any read, so an empty server response never clears
            // a post's cached comments.
            if (remoteComments.isEmpty()) return

            // Get cached comments of the same post only
            val postId = remoteComments.first().postId
            val cachedComments = repo.database.commentDao().getCommentsForPostSuspend(postId)
            // Keying by comment id gives one map lookup per remote comment instead of a scan of
            // the cached list.
            val cachedCommentsMap = cachedComments.associateBy { it.id }

            val toInsert = mutableListOf<CommentEntity>()
            val toDelete = mutableListOf<String>()
            // A set, so several new comments by one author request that user only once.
            val newAuthorIds = mutableSetOf<String>()

            // Compare server snapshot with cache
            for (remoteComment in remoteComments) {
                val cached = cachedCommentsMap[remoteComment.id]

                // There is no else branch, so a cached comment with identical text produces no
                // write; only a text difference counts as a modification.
                when {
                    cached == null -> {
                        // New comment from server
                        toInsert.add(CommentEntity.fromComment(remoteComment))
                        newAuthorIds.add(remoteComment.authorId)
                        repo.logCacheTest("COMMENTS_UPDATE", "NEW COMMENT: ${remoteComment.id} by ${remoteComment.authorId}")
                    }

                    cached.text != remoteComment.text -> {
                        // Modified comment
                        toInsert.add(CommentEntity.fromComment(remoteComment))
                        repo.logCacheTest("COMMENTS_UPDATE", "MODIFIED COMMENT: ${remoteComment.id}")
                    }
                }
            }

            // Find comments that exist in cache but not on server (deleted)
            val remoteIds = remoteComments.map { it.id }.toSet()
            // Example: cache {a, b} and snapshot {b with new text, c} give toInsert [b, c],
            // toDelete [a] and newAuthorIds {author of c}.
            for (cachedComment in cachedComments) {
                if (cachedComment.id !in remoteIds) {
                    toDelete.add(cachedComment.id)
                    repo.logCacheTest("COMMENTS_UPDATE", "DELETED COMMENT: ${cachedComment.id}")
                }
            }

            // Cache new comment authors
            if (newAuthorIds.isNotEmpty()) {
                repo.logCacheTest("COMMENTS_UPDATE", "Caching ${newAuthorIds.size} new comment authors")
                // This is awaited before the transaction, so the author lookups finish before any
                // comment change is written.
                repo.ensureUsersAreCached(newAuthorIds.toList())
            }

            // Execute database updates
            repo.database.runInTransaction {
                // The inserts and deletes commit together, so observers of the comment table see
                // either the old set or the complete new one.
                UpdateCommentsLambda(toInsert, repo, toDelete)()
            }

            repo.logCacheTest("COMMENTS_UPDATE", "Comments update complete - Flow will emit with usernames")

        } catch (e: Exception) {
            repo.logCacheTest("COMMENTS_UPDATE", "❌ Error: ${e.message}")
        }
    }
}
