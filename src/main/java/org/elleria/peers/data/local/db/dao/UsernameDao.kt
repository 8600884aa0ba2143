/*
 * Declares Room queries for the usernames table, looked up by username or by userId. Inserts
 * replace any conflicting row. Lookups come either as a Flow that re-emits when the table changes
 * or as one-shot suspend calls, while existence checks and counts return plain values.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.UsernameDocumentEntity

@Dao
interface UsernameDao {

    // ==================== Username Document Operations ====================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUsernameDocument(document: UsernameDocumentEntity)

    /**
     * Emits null when no document has this username.
     */
    @Query("SELECT * FROM usernames WHERE username = :username")
    fun getUsernameDocument(username: String): Flow<UsernameDocumentEntity?>

    /**
     * Runs the same query once and returns null when nothing matches.
     */
    @Query("SELECT * FROM usernames WHERE username = :username")
    suspend fun getUsernameDocumentSuspend(username: String): UsernameDocumentEntity?

    @Query("SELECT * FROM usernames WHERE userId = :userId")
    suspend fun getUsernameDocumentByUserId(userId: String): UsernameDocumentEntity?

    // ==================== Query Operations ====================

    @Query("SELECT EXISTS(SELECT 1 FROM usernames WHERE username = :username)")
    suspend fun isUsernameTaken(username: String): Boolean

    // ==================== Delete Operations ====================

    @Query("DELETE FROM usernames WHERE username = :username")
    suspend fun deleteUsernameDocument(username: String)

    /**
     * Clears every row, after which open getUsernameDocument flows emit null.
     */
    @Query("DELETE FROM usernames")
    suspend fun deleteAllUsernames()

    // ==================== Count Operations ====================

    @Query("SELECT COUNT(*) FROM usernames")
    suspend fun getUsernameCount(): Int
}
