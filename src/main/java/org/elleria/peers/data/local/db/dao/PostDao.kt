package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.PostEntity

/**
 * Data Access Object for Post entities.
 * Provides database operations for posts.
 */
@Dao
interface PostDao {

    /**
     * Get all posts as a Flow.
     * Returns a Flow that emits the current list of posts and any updates.
     * Ordered by most recent first.
     */
    @Query("SELECT * FROM posts ORDER BY createdAt DESC")
    fun getAllPosts(): Flow<List<PostEntity>>

    /**
     * Get a specific post by ID as a Flow.
     * Returns null if the post doesn't exist.
     */
    @Query("SELECT * FROM posts WHERE id = :postId")
    fun getPostById(postId: String): Flow<PostEntity?>

    /**
     * Get a specific post by ID (suspending function).
     * Returns null if the post doesn't exist.
     */
    @Query("SELECT * FROM posts WHERE id = :postId")
    suspend fun getPostByIdSuspend(postId: String): PostEntity?

    /**
     * Get posts by a user as a Flow.
     * Returns posts created by the given user.
     */
    @Query("SELECT * FROM posts WHERE createdBy = :userId ORDER BY createdAt DESC")
    fun getUserPosts(userId: String): Flow<List<PostEntity>>

    /**
     * Get posts by a user (suspending function).
     * Returns posts created by the given user.
     */
    @Query("SELECT * FROM posts WHERE createdBy = :userId ORDER BY createdAt DESC")
    suspend fun getUserPostsSuspend(userId: String): List<PostEntity>

    /**
     * Get posts by IDs as a Flow.
     * Returns posts with the given IDs.
     */
    @Query("SELECT * FROM posts WHERE id IN (:postIds)")
    fun getPostsByIds(postIds: List<String>): Flow<List<PostEntity>>

    /**
     * Get posts by IDs (suspending function).
     * Returns posts with the given IDs.
     */
    @Query("SELECT * FROM posts WHERE id IN (:postIds)")
    suspend fun getPostsByIdsSuspend(postIds: List<String>): List<PostEntity>

    /**
     * Insert a single post.
     * Uses REPLACE strategy to handle duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPost(post: PostEntity)

    /**
     * Insert multiple posts.
     * Uses REPLACE strategy to handle duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPosts(posts: List<PostEntity>)

    /**
     * Update a post.
     */
    @Update
    suspend fun updatePost(post: PostEntity)

    /**
     * Delete a post by ID.
     */
    @Query("DELETE FROM posts WHERE id = :postId")
    suspend fun deletePost(postId: String)

    /**
     * Delete all posts.
     */
    @Query("DELETE FROM posts")
    suspend fun deleteAllPosts()

    /**
     * Get the count of posts.
     */
    @Query("SELECT COUNT(*) FROM posts")
    suspend fun getPostCount(): Int

    /**
     * Update the sharedWith list for a post.
     */
    @Query("UPDATE posts SET sharedWith = :sharedWith WHERE id = :postId")
    suspend fun updatePostSharedWith(postId: String, sharedWith: List<String>)

    /**
     * Insert posts in a transaction.
     */
    @Transaction
    suspend fun insertPostsInTransaction(posts: List<PostEntity>) {
        // This runs inside the transaction that @Transaction opens, so the posts are committed
        // together or not at all. If an insert fails partway, none of the posts from this call
        // remain. insertPosts uses REPLACE, so a post that conflicts with a stored row overwrites
        // it instead of failing. An empty list commits without writing anything.
        insertPosts(posts)
    }
}
