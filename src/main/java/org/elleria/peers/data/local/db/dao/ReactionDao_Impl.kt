/*
 * Reads and writes ReactionEntity rows in the `reactions` table of a Room database, binding entity
 * fields to SQL parameters and turning result rows back into entities. Every write runs through
 * performSuspending as read-write work inside a transaction. Inserts use an INSERT OR REPLACE
 * adapter, and updates use an UPDATE OR ABORT adapter that matches rows by id. Reads come in two
 * forms over the same SQL: Flow methods built with createFlow, which re-run the query each time
 * Room marks `reactions` as changed, and suspend methods that run the query once as read-only work
 * without a transaction.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.ReactionEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ReactionDao_Impl(
  private val db: RoomDatabase
) : ReactionDao {
  /**
   * Shared by insertReaction and insertReactions, so both single and batch inserts use the same
   * conflict rule and parameter order.
   */
  private val insertAdapterOfReactionEntity: EntityInsertAdapter<ReactionEntity> = object :
      EntityInsertAdapter<ReactionEntity>() {
    // With OR REPLACE, a row that breaks a uniqueness constraint, such as an existing id, is
    // deleted and the new row is written in its place. Re-inserting an entity therefore overwrites
    // it instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `reactions` (`id`,`postId`,`uid`,`authorUsername`,`reaction`,`createdAt`) VALUES (?,?,?,?,?,?)"

    // Parameter positions 1 to 6 must follow the column list in createQuery exactly. Reordering
    // one side without the other would silently store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.postId)
      statement.bindText(3, entity.uid)
      statement.bindText(4, entity.authorUsername)
      // The Int reaction is widened to Long because SQLite integers are bound as 64-bit. Reads
      // narrow it back with toInt, so any Int value survives the round trip unchanged.
      statement.bindLong(5, entity.reaction.toLong())
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * With OR ABORT, a constraint violation during the update aborts the statement instead of
   * replacing rows.
   */
  private val updateAdapterOfReactionEntity: EntityDeleteOrUpdateAdapter<ReactionEntity> = object :
      EntityDeleteOrUpdateAdapter<ReactionEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `reactions` SET `id` = ?,`postId` = ?,`uid` = ?,`authorUsername` = ?,`reaction` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.postId)
      statement.bindText(3, entity.uid)
      statement.bindText(4, entity.authorUsername)
      statement.bindLong(5, entity.reaction.toLong())
      statement.bindLong(6, entity.createdAt)
      // The id is bound a second time for the WHERE clause, so the row is found by the entity's
      // own id. If no row has that id, nothing is changed and no error is raised.
      statement.bindText(7, entity.id)
    }
  }

  public override suspend fun insertReaction(reaction: ReactionEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfReactionEntity.insert(_connection, reaction)
  }

  /**
   * The whole list is inserted inside one transaction, so an exception partway through rolls back
   * the rows already written in this call.
   */
  public override suspend fun insertReactions(reactions: List<ReactionEntity>): Unit =
      performSuspending(db, false, true) { _connection ->
    insertAdapterOfReactionEntity.insert(_connection, reactions)
  }

  public override suspend fun updateReaction(reaction: ReactionEntity): Unit =
      performSuspending(db, false, true) { _connection ->
    updateAdapterOfReactionEntity.handle(_connection, reaction)
  }

  /**
   * The Flow emits the row, or null when no row has this id, and emits again after each change to
   * `reactions`, including changes that do not touch this id.
   */
  public override fun getReactionById(reactionId: String): Flow<ReactionEntity?> {
    val _sql: String = "SELECT * FROM reactions WHERE id = ?"
    return createFlow(db, false, arrayOf("reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reactionId)
        // Columns are found by name, so their order in SELECT * does not matter. A missing column
        // throws instead of reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ReactionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          // For example, a stored 3 comes back as 3L and then 3. A value outside the Int range
          // written by other code would wrap when narrowed.
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as getReactionById, but it returns one snapshot as read-only work
   * and does not observe later changes.
   */
  public override suspend fun getReactionByIdSuspend(reactionId: String): ReactionEntity? {
    val _sql: String = "SELECT * FROM reactions WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reactionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ReactionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every reaction whose postId matches, in whatever order SQLite returns them. It emits an
   * empty list, not null, when there are none, and re-emits on any change to `reactions`.
   */
  public override fun getReactionsForPost(postId: String): Flow<List<ReactionEntity>> {
    val _sql: String = "SELECT * FROM reactions WHERE postId = ?"
    return createFlow(db, false, arrayOf("reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReactionEntity> = mutableListOf()
        // Steps until no rows remain, building one ReactionEntity per row. Zero matching rows
        // leave the list empty.
        while (_stmt.step()) {
          val _item: ReactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, read-only version of getReactionsForPost with the same mapping and empty-list
   * behaviour.
   */
  public override suspend fun getReactionsForPostSuspend(postId: String): List<ReactionEntity> {
    val _sql: String = "SELECT * FROM reactions WHERE postId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects by uid, the column that holds the reacting user's id, and re-emits whenever
   * `reactions` changes.
   */
  public override fun getUserReactions(userId: String): Flow<List<ReactionEntity>> {
    val _sql: String = "SELECT * FROM reactions WHERE uid = ?"
    return createFlow(db, false, arrayOf("reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both conditions must hold. If several rows match the pair, only the first one SQLite returns
   * is mapped and the rest are ignored. No match gives null.
   */
  public override suspend fun getUserReactionForPost(postId: String, userId: String):
      ReactionEntity? {
    val _sql: String = "SELECT * FROM reactions WHERE postId = ? AND uid = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        // Parameter 2 is the second placeholder, uid, so postId and userId must be bound in this
        // order.
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ReactionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpReaction: Int
          _tmpReaction = _stmt.getLong(_columnIndexOfReaction).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ReactionEntity(_tmpId,_tmpPostId,_tmpUid,_tmpAuthorUsername,_tmpReaction,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) is read from column index 0 because the result has no named entity columns. The count
   * is narrowed from Long to Int.
   */
  public override suspend fun getReactionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM reactions"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // An aggregate query without GROUP BY returns a row even when the table is empty, so
          // this 0 is a fallback; an empty table already yields 0 from the first step.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. An id with no row deletes nothing and does not throw. The
   * statement is closed by use even if step fails.
   */
  public override suspend fun deleteReaction(reactionId: String): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM reactions WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reactionId)
      _stmt.step()
    }
  }

  /**
   * No WHERE clause, so every row in `reactions` is removed. Observing Flows will then emit null
   * or empty lists.
   */
  public override suspend fun deleteAllReactions(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM reactions"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every ReactionEntity field binds directly as text or integer,
     * so this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
