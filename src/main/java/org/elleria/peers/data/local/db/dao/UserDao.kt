/*
 * Declares the Room operations on the `users` table keyed by uid: a replacing insert, a
 * whole-entity update, targeted column updates, lookups as Flows or one-shot suspend calls, a
 * count, and deletes.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.UserEntity

@Dao
interface UserDao {
    /**
     * A uid conflict deletes the old row and writes the new one, so every column is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    @Update
    suspend fun updateUser(user: UserEntity)

    /**
     * Sets only hasFriendsWidget on the matching uid. An unknown uid updates nothing.
     */
    @Query("UPDATE users SET hasFriendsWidget = :enabled WHERE uid = :userId")
    suspend fun updateWidgetStatus(userId: String, enabled: Boolean)

    @Query("UPDATE users SET deviceTokens = :deviceTokens WHERE uid = :userId")
    suspend fun updateUserDeviceTokens(userId: String, deviceTokens: List<String>)

    /**
     * Emits null when no user has this uid, and re-emits after changes to `users`.
     */
    @Query("SELECT * FROM users WHERE uid = :userId")
    fun getUserById(userId: String): Flow<UserEntity?>

    @Query("SELECT * FROM users WHERE uid = :userId")
    suspend fun getUserByIdSuspend(userId: String): UserEntity?

    @Query("SELECT * FROM users WHERE uid IN (:userIds)")
    fun getUsersByIds(userIds: List<String>): Flow<List<UserEntity>>

    /**
     * The list expands into the IN clause. An empty list matches no rows, and uids with no row are
     * simply absent from the result.
     */
    @Query("SELECT * FROM users WHERE uid IN (:userIds)")
    suspend fun getUsersByIdsSuspend(userIds: List<String>): List<UserEntity>

    @Query("SELECT COUNT(*) FROM users")
    suspend fun getUserCount(): Int

    @Query("DELETE FROM users WHERE uid = :userId")
    suspend fun deleteUser(userId: String)

    /**
     * Removes every user row, unlike deleteUser, which targets one uid.
     */
    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()
}
