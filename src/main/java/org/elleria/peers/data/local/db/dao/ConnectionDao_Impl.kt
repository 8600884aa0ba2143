/*
 * Maps ConnectionEntity rows of the connections table to and from SQLite statements for the
 * ConnectionDao contract. The constructor builds two statement adapters, one for insert-or-replace
 * and one for update keyed by id, and both share a single StringListConverter that turns the two
 * post lists into text columns and back. Writes run through performSuspending as writable
 * transactions, one-shot reads run read-only without a transaction, and Flow reads go through
 * createFlow, which re-runs the query whenever the connections table is invalidated. Every read
 * prepares a statement, binds its arguments, resolves column indices by name, steps through the
 * rows and closes the statement in a finally block.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.converters.StringListConverter
import org.elleria.peers.data.local.db.entities.ConnectionEntity

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName", "LocalVariableName")
public class ConnectionDao_Impl(
  __db: RoomDatabase,
) : ConnectionDao {
  /**
   * Database handle passed to every performSuspending and createFlow call; it supplies the
   * connection each block receives.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfConnectionEntity: EntityInsertAdapter<ConnectionEntity>

  /**
   * Shared by both adapters, every read and both partial updates, so the text form of postsUser1
   * and postsUser2 is produced and parsed by the same object.
   */
  private val __stringListConverter: StringListConverter = StringListConverter()

  private val __updateAdapterOfConnectionEntity: EntityDeleteOrUpdateAdapter<ConnectionEntity>
  /**
   * Initializers and init blocks run in textual order, so __stringListConverter is already set
   * when the adapter objects below are created and capture it.
   */
  init {
    this.__db = __db
    // With OR REPLACE, SQLite deletes a row that conflicts on a key or unique constraint and then
    // writes the new one, so repeated inserts of the same entity do not fail.
    this.__insertAdapterOfConnectionEntity = object : EntityInsertAdapter<ConnectionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `connections` (`id`,`user1Id`,`user1Name`,`postsUser1`,`user2Id`,`user2Name`,`postsUser2`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in the INSERT text; adding or
      // reordering a column means changing the SQL and these bindings together.
      protected override fun bind(statement: SQLiteStatement, entity: ConnectionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.user1Id)
        statement.bindText(3, entity.user1Name)
        // The list is stored as one text column through the converter, and the read methods
        // reverse this with toStringList.
        statement.bindText(4, __stringListConverter.fromStringList(entity.postsUser1))
        statement.bindText(5, entity.user2Id)
        statement.bindText(6, entity.user2Name)
        statement.bindText(7, __stringListConverter.fromStringList(entity.postsUser2))
        // Timestamps are stored as integers exactly as held in the entity, with no unit conversion
        // here.
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    // With OR ABORT, a constraint violation makes the statement throw, which ends the surrounding
    // transaction in updateConnection without committing.
    this.__updateAdapterOfConnectionEntity = object : EntityDeleteOrUpdateAdapter<ConnectionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `connections` SET `id` = ?,`user1Id` = ?,`user1Name` = ?,`postsUser1` = ?,`user2Id` = ?,`user2Name` = ?,`postsUser2` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConnectionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.user1Id)
        statement.bindText(3, entity.user1Name)
        statement.bindText(4, __stringListConverter.fromStringList(entity.postsUser1))
        statement.bindText(5, entity.user2Id)
        statement.bindText(6, entity.user2Name)
        statement.bindText(7, __stringListConverter.fromStringList(entity.postsUser2))
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        // The tenth placeholder is the WHERE key and reuses entity.id, so the matched row is the
        // one whose id equals the entity's id, and SET id = ? rewrites it with the same value. For
        // example, an entity with id "c1" changes only row "c1", and if no such row exists nothing
        // is written.
        statement.bindText(10, entity.id)
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the replace is committed as one unit.
   */
  public override suspend fun insertConnection(connection: ConnectionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectionEntity.insert(_connection, connection)
  }

  /**
   * Every element is inserted inside one transaction, so if any insert throws, none of the list is
   * kept; an empty list writes nothing.
   */
  public override suspend fun insertConnections(connections: List<ConnectionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectionEntity.insert(_connection, connections)
  }

  /**
   * handle binds and runs the update for this one entity; a missing row is not treated as an
   * error.
   */
  public override suspend fun updateConnection(connection: ConnectionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfConnectionEntity.handle(_connection, connection)
  }

  /**
   * The Flow emits the row for connectionId, or null when no row has that id, and emits again
   * after writes to connections.
   */
  public override fun getConnectionById(connectionId: String): Flow<ConnectionEntity?> {
    val _sql: String = "SELECT * FROM connections WHERE id = ?"
    // The table-name array tells createFlow which table's invalidations re-run the block, and the
    // false argument means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("connections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, connectionId)
        // Indices are looked up by name after binding; getColumnIndexOrThrow throws if the result
        // lacks a column, so the query fails instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUser1Id: Int = getColumnIndexOrThrow(_stmt, "user1Id")
        val _columnIndexOfUser1Name: Int = getColumnIndexOrThrow(_stmt, "user1Name")
        val _columnIndexOfPostsUser1: Int = getColumnIndexOrThrow(_stmt, "postsUser1")
        val _columnIndexOfUser2Id: Int = getColumnIndexOrThrow(_stmt, "user2Id")
        val _columnIndexOfUser2Name: Int = getColumnIndexOrThrow(_stmt, "user2Name")
        val _columnIndexOfPostsUser2: Int = getColumnIndexOrThrow(_stmt, "postsUser2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ConnectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUser1Id: String
          _tmpUser1Id = _stmt.getText(_columnIndexOfUser1Id)
          val _tmpUser1Name: String
          _tmpUser1Name = _stmt.getText(_columnIndexOfUser1Name)
          val _tmpPostsUser1: List<String>
          val _tmp: String
          // The stored text is turned back into a list by the same converter the adapters write
          // with.
          _tmp = _stmt.getText(_columnIndexOfPostsUser1)
          _tmpPostsUser1 = __stringListConverter.toStringList(_tmp)
          val _tmpUser2Id: String
          _tmpUser2Id = _stmt.getText(_columnIndexOfUser2Id)
          val _tmpUser2Name: String
          _tmpUser2Name = _stmt.getText(_columnIndexOfUser2Name)
          val _tmpPostsUser2: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPostsUser2)
          _tmpPostsUser2 = __stringListConverter.toStringList(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ConnectionEntity(_tmpId, _tmpUser1Id, _tmpUser1Name, _tmpPostsUser1,
              _tmpUser2Id, _tmpUser2Name, _tmpPostsUser2, _tmpCreatedAt, _tmpUpdatedAt)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closes the statement even when binding, reading or conversion throws, so no prepared
        // statement outlives the block.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as getConnectionById, but it returns a single value once, on a
   * read-only connection without a transaction.
   */
  public override suspend fun getConnectionByIdSuspend(connectionId: String): ConnectionEntity? {
    val _sql: String = "SELECT * FROM connections WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, connectionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUser1Id: Int = getColumnIndexOrThrow(_stmt, "user1Id")
        val _columnIndexOfUser1Name: Int = getColumnIndexOrThrow(_stmt, "user1Name")
        val _columnIndexOfPostsUser1: Int = getColumnIndexOrThrow(_stmt, "postsUser1")
        val _columnIndexOfUser2Id: Int = getColumnIndexOrThrow(_stmt, "user2Id")
        val _columnIndexOfUser2Name: Int = getColumnIndexOrThrow(_stmt, "user2Name")
        val _columnIndexOfPostsUser2: Int = getColumnIndexOrThrow(_stmt, "postsUser2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ConnectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUser1Id: String
          _tmpUser1Id = _stmt.getText(_columnIndexOfUser1Id)
          val _tmpUser1Name: String
          _tmpUser1Name = _stmt.getText(_columnIndexOfUser1Name)
          val _tmpPostsUser1: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPostsUser1)
          _tmpPostsUser1 = __stringListConverter.toStringList(_tmp)
          val _tmpUser2Id: String
          _tmpUser2Id = _stmt.getText(_columnIndexOfUser2Id)
          val _tmpUser2Name: String
          _tmpUser2Name = _stmt.getText(_columnIndexOfUser2Name)
          val _tmpPostsUser2: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPostsUser2)
          _tmpPostsUser2 = __stringListConverter.toStringList(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ConnectionEntity(_tmpId, _tmpUser1Id, _tmpUser1Name, _tmpPostsUser1,
              _tmpUser2Id, _tmpUser2Name, _tmpPostsUser2, _tmpCreatedAt, _tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every connection in which userId appears on either side, in no specified order, and
   * re-runs after each change to connections.
   */
  public override fun getUserConnections(userId: String): Flow<List<ConnectionEntity>> {
    val _sql: String = "SELECT * FROM connections WHERE user1Id = ? OR user2Id = ?"
    return createFlow(__db, false, arrayOf("connections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // The same userId is bound to both placeholders, so one argument tests both user1Id and
        // user2Id. For "u7", rows (u7, u3) and (u2, u7) both match, and a row with u7 on both
        // sides appears once.
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUser1Id: Int = getColumnIndexOrThrow(_stmt, "user1Id")
        val _columnIndexOfUser1Name: Int = getColumnIndexOrThrow(_stmt, "user1Name")
        val _columnIndexOfPostsUser1: Int = getColumnIndexOrThrow(_stmt, "postsUser1")
        val _columnIndexOfUser2Id: Int = getColumnIndexOrThrow(_stmt, "user2Id")
        val _columnIndexOfUser2Name: Int = getColumnIndexOrThrow(_stmt, "user2Name")
        val _columnIndexOfPostsUser2: Int = getColumnIndexOrThrow(_stmt, "postsUser2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ConnectionEntity> = mutableListOf()
        // Each matching row becomes one entity; when nothing matches, the result is an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: ConnectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUser1Id: String
          _tmpUser1Id = _stmt.getText(_columnIndexOfUser1Id)
          val _tmpUser1Name: String
          _tmpUser1Name = _stmt.getText(_columnIndexOfUser1Name)
          val _tmpPostsUser1: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPostsUser1)
          _tmpPostsUser1 = __stringListConverter.toStringList(_tmp)
          val _tmpUser2Id: String
          _tmpUser2Id = _stmt.getText(_columnIndexOfUser2Id)
          val _tmpUser2Name: String
          _tmpUser2Name = _stmt.getText(_columnIndexOfUser2Name)
          val _tmpPostsUser2: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPostsUser2)
          _tmpPostsUser2 = __stringListConverter.toStringList(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ConnectionEntity(_tmpId, _tmpUser1Id, _tmpUser1Name, _tmpPostsUser1, _tmpUser2Id,
              _tmpUser2Name, _tmpPostsUser2, _tmpCreatedAt, _tmpUpdatedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getUserConnections, with the same matching and mapping, run read-only.
   */
  public override suspend fun getUserConnectionsSuspend(userId: String): List<ConnectionEntity> {
    val _sql: String = "SELECT * FROM connections WHERE user1Id = ? OR user2Id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUser1Id: Int = getColumnIndexOrThrow(_stmt, "user1Id")
        val _columnIndexOfUser1Name: Int = getColumnIndexOrThrow(_stmt, "user1Name")
        val _columnIndexOfPostsUser1: Int = getColumnIndexOrThrow(_stmt, "postsUser1")
        val _columnIndexOfUser2Id: Int = getColumnIndexOrThrow(_stmt, "user2Id")
        val _columnIndexOfUser2Name: Int = getColumnIndexOrThrow(_stmt, "user2Name")
        val _columnIndexOfPostsUser2: Int = getColumnIndexOrThrow(_stmt, "postsUser2")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ConnectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUser1Id: String
          _tmpUser1Id = _stmt.getText(_columnIndexOfUser1Id)
          val _tmpUser1Name: String
          _tmpUser1Name = _stmt.getText(_columnIndexOfUser1Name)
          val _tmpPostsUser1: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPostsUser1)
          _tmpPostsUser1 = __stringListConverter.toStringList(_tmp)
          val _tmpUser2Id: String
          _tmpUser2Id = _stmt.getText(_columnIndexOfUser2Id)
          val _tmpUser2Name: String
          _tmpUser2Name = _stmt.getText(_columnIndexOfUser2Name)
          val _tmpPostsUser2: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPostsUser2)
          _tmpPostsUser2 = __stringListConverter.toStringList(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ConnectionEntity(_tmpId, _tmpUser1Id, _tmpUser1Name, _tmpPostsUser1, _tmpUser2Id,
              _tmpUser2Name, _tmpPostsUser2, _tmpCreatedAt, _tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in connections, whichever users it holds.
   */
  public override suspend fun getConnectionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM connections"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields a single row, and the else branch returns 0 if step reports none.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite hands back the count as a 64-bit integer, which is narrowed here to Int to
          // match the return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id; if none matches, the statement still succeeds and changes
   * nothing.
   */
  public override suspend fun deleteConnection(connectionId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM connections WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, connectionId)
      // A single step executes the DELETE, and there are no rows to read back.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Replaces the whole postsUser1 value of one row with the serialized list. Other columns,
   * including updatedAt, keep their values, and an unknown id changes nothing.
   */
  public override suspend fun updatePostsUser1(connectionId: String, posts: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE connections SET postsUser1 = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Serialized with the same converter as the adapters, so the read methods can decode it.
      val _tmp: String = __stringListConverter.fromStringList(posts)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindText(_argIndex, connectionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counterpart of updatePostsUser1 for postsUser2; each method writes only its own column and
   * leaves the other list as stored.
   */
  public override suspend fun updatePostsUser2(connectionId: String, posts: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE connections SET postsUser2 = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: String = __stringListConverter.fromStringList(posts)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindText(_argIndex, connectionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row inside one transaction; open Flows from this class then re-run and emit null
   * or an empty list.
   */
  public override suspend fun deleteAllConnections(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM connections"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no converters that must be supplied from outside; the one converter this class uses
     * is built as a field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
