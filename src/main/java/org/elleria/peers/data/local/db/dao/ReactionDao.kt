package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.ReactionEntity

/**
 * Data Access Object for Reaction entities.
 * Provides database operations for reactions.
 */
@Dao
interface ReactionDao {

    /**
     * Get all reactions for a specific post as a Flow.
     * Returns a Flow that emits the current list of reactions and any updates.
     */
    @Query("SELECT * FROM reactions WHERE postId = :postId ORDER BY reactedAt DESC")
    fun getReactionsForPost(postId: String): Flow<List<ReactionEntity>>

    /**
     * Get all reactions for a specific post (suspending function).
     * Returns all reactions for the given post.
     */
    @Query("SELECT * FROM reactions WHERE postId = :postId ORDER BY reactedAt DESC")
    suspend fun getReactionsForPostSuspend(postId: String): List<ReactionEntity>

    /**
     * Get a specific reaction by ID as a Flow.
     * Returns null if the reaction doesn't exist.
     */
    @Query("SELECT * FROM reactions WHERE id = :reactionId")
    fun getReactionById(reactionId: String): Flow<ReactionEntity?>

    /**
     * Get a specific reaction by ID (suspending function).
     * Returns null if the reaction doesn't exist.
     */
    @Query("SELECT * FROM reactions WHERE id = :reactionId")
    suspend fun getReactionByIdSuspend(reactionId: String): ReactionEntity?

    /**
     * Get reactions by a user as a Flow.
     * Returns reactions created by the given user.
     */
    @Query("SELECT * FROM reactions WHERE reactedBy = :userId ORDER BY reactedAt DESC")
    fun getUserReactions(userId: String): Flow<List<ReactionEntity>>

    /**
     * Get a user's reaction for a specific post (suspending function).
     * Returns the reaction created by the given user for the given post, or null.
     */
    @Query("SELECT * FROM reactions WHERE postId = :postId AND reactedBy = :userId ORDER BY reactedAt DESC")
    suspend fun getUserReactionForPost(postId: String, userId: String): ReactionEntity?

    /**
     * Insert a single reaction.
     * Uses REPLACE strategy to handle duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReaction(reaction: ReactionEntity)

    /**
     * Insert multiple reactions.
     * Uses REPLACE strategy to handle duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReactions(reactions: List<ReactionEntity>)

    /**
     * Update a reaction.
     */
    @Update
    suspend fun updateReaction(reaction: ReactionEntity)

    /**
     * Delete a reaction by ID.
     */
    @Query("DELETE FROM reactions WHERE id = :reactionId")
    suspend fun deleteReaction(reactionId: String)

    /**
     * Delete all reactions.
     */
    @Query("DELETE FROM reactions")
    suspend fun deleteAllReactions()

    /**
     * Get the count of reactions.
     */
    @Query("SELECT COUNT(*) FROM reactions")
    suspend fun getReactionCount(): Int
}
