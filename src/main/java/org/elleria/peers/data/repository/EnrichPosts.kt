/*
 * Appends each listed post's comments and reactions from the local database to the caller's two
 * lists, so results for all posts pile up in those shared lists.
 */
package org.elleria.peers.data.repository

import android.util.Log
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Reaction

/**
 * Enrich posts with comments and reactions from local database
 */
internal suspend fun PeersRepositoryImpl.enrichPosts(
    allPostIds: List<String>,
    comments: MutableList<Comment>,
    reactions: MutableList<Reaction>
) {
    allPostIds.forEach { postId ->
        try {
            val commentEntities = database.commentDao().getCommentsForPostSuspend(postId)
            comments.addAll(commentEntities.map { it.toComment() })
            
            val reactionEntities = database.reactionDao().getReactionsForPostSuspend(postId)
            reactions.addAll(reactionEntities.map { it.toReaction() })
        } catch (e: Exception) {
            // A failure ends work on only that post; any of its comments already added stay, and
            // later posts still load.
            Log.e(TAG, "Error enriching post $postId: ${e.message}")
        }
    }
}
