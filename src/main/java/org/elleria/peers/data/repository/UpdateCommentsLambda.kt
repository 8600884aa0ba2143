/*
 * Applies a batch of comment changes to the local database: inserts run first, then deletes by id,
 * each non-empty step logging its count.
 */
package org.elleria.peers.data.repository

import org.elleria.peers.data.local.db.entities.CommentEntity

class UpdateCommentsLambda (
    private val commentsToInsert: List<CommentEntity>,
    private val repository: PeersRepositoryImpl,
    private val commentsToDelete: List<String>
) {
    suspend operator fun invoke() {
        if (commentsToInsert.isNotEmpty()) {
            repository.database.commentDao().insertComments(commentsToInsert)
            repository.logCacheTest("COMMENTS_UPDATE", "✅ Inserted ${commentsToInsert.size} comments")
        }
        if (commentsToDelete.isNotEmpty()) {
            // Each id gets its own delete call, so a duplicate id is deleted twice and counted
            // twice in the logged size.
            for (commentId in commentsToDelete) {
                repository.database.commentDao().deleteComment(commentId)
            }
            repository.logCacheTest("COMMENTS_UPDATE", "✅ Deleted ${commentsToDelete.size} comments")
        }
    }

}
