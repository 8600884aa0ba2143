/*
 * Declares the queries for the comments table. Comments for a post come back in createdAt order,
 * either as a Flow that re-emits when the table changes or as a one-shot suspend read. Inserts
 * replace any row with the same id, and the DAO also offers deletes and a row count.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.CommentEntity

@Dao
interface CommentDao {
    @Query("SELECT * FROM comments WHERE postId = :postId ORDER BY createdAt ASC")
    fun getCommentsForPost(postId: String): Flow<List<CommentEntity>>

    @Query("SELECT * FROM comments WHERE postId = :postId ORDER BY createdAt ASC")
    suspend fun getCommentsForPostSuspend(postId: String): List<CommentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: CommentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComments(comments: List<CommentEntity>)

    @Query("DELETE FROM comments WHERE id = :commentId")
    suspend fun deleteComment(commentId: String)

    @Query("DELETE FROM comments")
    suspend fun deleteAllComments()

    @Query("SELECT COUNT(*) FROM comments")
    suspend fun getCommentCount(): Int
}
