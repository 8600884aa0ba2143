/*
 * Room DAO for the connections table, where each row links two users and holds a list of post ids
 * for each side. Reads come either as Flows that re-emit on table changes or as one-shot suspend
 * calls, and inserts replace rows with the same id.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.ConnectionEntity

@Dao
interface ConnectionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConnection(connection: ConnectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConnections(connections: List<ConnectionEntity>)

    @Update
    suspend fun updateConnection(connection: ConnectionEntity)

    @Query("SELECT * FROM connections WHERE id = :connectionId")
    fun getConnectionById(connectionId: String): Flow<ConnectionEntity?>

    @Query("SELECT * FROM connections WHERE id = :connectionId")
    suspend fun getConnectionByIdSuspend(connectionId: String): ConnectionEntity?

    @Query("SELECT * FROM connections WHERE user1Id = :userId OR user2Id = :userId")
    fun getUserConnections(userId: String): Flow<List<ConnectionEntity>>

    /**
     * A user may sit in either slot, so both the user1Id and user2Id columns are searched, here
     * and in the Flow version above.
     */
    @Query("SELECT * FROM connections WHERE user1Id = :userId OR user2Id = :userId")
    suspend fun getUserConnectionsSuspend(userId: String): List<ConnectionEntity>

    @Query("SELECT COUNT(*) FROM connections")
    suspend fun getConnectionCount(): Int

    @Query("DELETE FROM connections WHERE id = :connectionId")
    suspend fun deleteConnection(connectionId: String)

    /**
     * Overwrites only this column, replacing the whole list; updatedAt is left as it was.
     */
    @Query("UPDATE connections SET postsUser1 = :posts WHERE id = :connectionId")
    suspend fun updatePostsUser1(connectionId: String, posts: List<String>)

    @Query("UPDATE connections SET postsUser2 = :posts WHERE id = :connectionId")
    suspend fun updatePostsUser2(connectionId: String, posts: List<String>)

    @Query("DELETE FROM connections")
    suspend fun deleteAllConnections()
}
