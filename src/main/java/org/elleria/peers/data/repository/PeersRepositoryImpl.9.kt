package org.elleria.peers.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.elleria.peers.data.local.db.PeersDatabase
import org.elleria.peers.data.local.db.entities.CommentEntity
import org.elleria.peers.firebase.FirebaseFirestoreService
import org.elleria.peers.models.Comment
import org.elleria.peers.models.Post
import org.elleria.peers.models.Reaction
import kotlin.uuid.ExperimentalUuidApi

/**
 * Repository over the local database and Firestore. Failures are logged and reported as false or
 * null rather than thrown.
 */
@OptIn(ExperimentalUuidApi::class)
class PeersRepositoryImpl(
    val database: PeersDatabase,
    private val firestoreService: FirebaseFirestoreService,
    val TAG: String
) :PeersRepository {

    // Post updates
    override suspend fun updatePostSharedWith(postId: String, sharedWith: List<String>): Boolean {
        Log.d(TAG, "Updating shared with list for post: $postId")

        // Firestore is written first; the local row changes only after Firestore accepts the
        // update, so a remote failure leaves the local copy as it was.
        try {
            // Get the post from Firestore first
            val postResult = firestoreService.getPostById(postId)
            // A failed fetch and a missing post are logged separately but both return false.
            if (postResult.isFailure) {
                Log.e(TAG, "Error getting post: ${postResult.exceptionOrNull()?.message}", postResult.exceptionOrNull())
                return false
            }

            val post = postResult.getOrNull()
            if (post == null) {
                Log.e(TAG, "Post not found: $postId")
                return false
            }

            // Create updated post
            val updatedPost = post.copy(
                sharedWith = sharedWith,
                updatedAt = Clock.System.now().toEpochMilliseconds()
            )

            // Update in Firestore
            val updateResult = firestoreService.updatePost(updatedPost)
            if (updateResult.isFailure) {
                Log.e(TAG, "Error updating post: ${updateResult.exceptionOrNull()?.message}", updateResult.exceptionOrNull())
                return false
            }

            // Update local database
            database.postDao().updatePostSharedWith(postId, sharedWith)
            // True only when both the Firestore update and the local write finished without
            // throwing.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating post shared with: ${e.message}", e)
            return false
        }
    }

    /**
     * The flow runs on Dispatchers.IO and emits cached comments from the database before any
     * network call.
     */
    override fun getCommentsForPost(postId: String): Flow<List<Comment>> {
        Log.d(TAG, "Getting comments for post: $postId")

        return flow {
            // First emit local data
            emitAll(database.commentDao().getCommentsForPost(postId).map { commentsFromEntities(it) })

            // Then try to refresh from network
            try {
                val commentsResult = firestoreService.getPostComments(postId)
                // A failed result is dropped without logging; only thrown exceptions reach the
                // catch below.
                if (commentsResult.isSuccess) {
                    val comments = commentsResult.getOrThrow()
                    withContext(Dispatchers.IO) {
                        cacheComments(comments)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing comments: ${e.message}", e)
            }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun addCommentToPost(comment: Comment): String? {
        Log.d(TAG, "Adding comment to post: ${comment.postId}")

        try {
            // A copy of the comment stamped with the current time
            val newComment = Comment(
                id = comment.id,
                postId = comment.postId,
                authorId = comment.authorId,
                text = comment.text,
                createdAt = Clock.System.now().toEpochMilliseconds()
            )

            // Add comment to Firestore
            val result = firestoreService.addComment(comment.postId, comment)
            // On failure nothing is written locally and the caller gets null.
            if (result.isFailure) {
                Log.e(TAG, "Error adding comment: ${result.exceptionOrNull()?.message}", result.exceptionOrNull())
                return null
            }

            // Get the saved comment from Firestore
            val savedComment = result.getOrThrow()

            // Update local database
            database.commentDao().insertComment(CommentEntity.fromComment(savedComment))
            // Returns the id from the comment Firestore handed back, which is also what was cached
            // locally.
            return savedComment.id
        } catch (e: Exception) {
            Log.e(TAG, "Error adding comment: ${e.message}", e)
            return null
        }
    }

    /**
     * Same shape as getCommentsForPost: local reactions first, then a Firestore refresh whose
     * failures never reach the collector.
     */
    override fun getReactionsForPost(postId: String): Flow<List<Reaction>> {
        Log.d(TAG, "Getting reactions for post: $postId")

        return flow {
            // First emit local data
            emitAll(database.reactionDao().getReactionsForPost(postId).map { reactionsFromEntities(it) })

            // Then try to refresh from network
            try {
                val reactionsResult = firestoreService.getPostReactions(postId)
                if (reactionsResult.isSuccess) {
                    val reactions = reactionsResult.getOrThrow()
                    withContext(Dispatchers.IO) {
                        cacheReactions(reactions)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing reactions: ${e.message}", e)
            }
        }.flowOn(Dispatchers.IO)
    }
}
