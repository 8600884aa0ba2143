/*
 * Implements UserDao for the users table through Room's connection API. Writes run in
 * performSuspending as non-read-only calls inside a transaction, and one-shot reads run as
 * read-only calls outside a transaction. The Flow reads use createFlow on the users table, so they
 * re-run their query whenever that table is invalidated. Every query prepares a statement, binds
 * parameters from index 1, finds columns by name, maps rows into UserEntity and closes the
 * statement in finally. One shared StringListConverter turns deviceTokens into stored text and
 * back, and widgetEnabled is stored as the integer 1 or 0.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.converters.StringListConverter
import org.elleria.peers.data.local.db.entities.UserEntity

/**
 * Holds one database and one converter for the DAO's lifetime. The two adapters declared at the
 * bottom are initialized after init, and they call the same converter when binding.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  /**
   * Assigned once in init and passed to every performSuspending and createFlow call.
   */
  private val __db: RoomDatabase

  /**
   * Shared by all reads, the direct deviceTokens update and both adapters, so stored text and
   * read-back lists go through the same conversion.
   */
  private val __stringListConverter: StringListConverter
  init {
    this.__db = __db
    this.__stringListConverter = StringListConverter()
  }

  /**
   * The adapter's statement is INSERT OR REPLACE, so an existing row with a matching key is
   * replaced rather than causing a failure.
   */
  public override suspend fun insertUser(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insert(_connection, user)
  }

  /**
   * Matches the row by the entity's own uid using UPDATE OR ABORT. If no row has that uid, nothing
   * changes and the count returned by handle is not passed back to the caller.
   */
  public override suspend fun updateUser(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfUserEntity.handle(_connection, user)
  }

  /**
   * Emits the matching row or null, then emits again after any write to the users table, even one
   * that touched a different user.
   */
  public override fun getUserById(userId: String): Flow<UserEntity?> {
    val _sql: String = "SELECT * FROM users WHERE uid = ?"
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // Columns are found by name because SELECT * returns them in table order, and a missing
        // column throws instead of reading the wrong slot.
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt, "lastActive")
        val _columnIndexOfDeviceTokens: Int = getColumnIndexOrThrow(_stmt, "deviceTokens")
        val _columnIndexOfWidgetEnabled: Int = getColumnIndexOrThrow(_stmt, "widgetEnabled")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActive: Long
          _tmpLastActive = _stmt.getLong(_columnIndexOfLastActive)
          val _tmpDeviceTokens: List<String>
          val _tmp: String
          // deviceTokens is stored as one text value, and the converter turns it back into a list.
          _tmp = _stmt.getText(_columnIndexOfDeviceTokens)
          _tmpDeviceTokens = __stringListConverter.toStringList(_tmp)
          val _tmpWidgetEnabled: Boolean
          val _tmp_1: Int
          // The stored integer becomes a Boolean by comparing it to zero, so 1 gives true, 0 gives
          // false, and any other nonzero value also gives true.
          _tmp_1 = _stmt.getLong(_columnIndexOfWidgetEnabled).toInt()
          _tmpWidgetEnabled = _tmp_1 != 0
          _result = UserEntity(_tmpUid,_tmpUserName,_tmpEmail,_tmpProfilePicUrl,_tmpCreatedAt,_tmpLastActive,_tmpDeviceTokens,_tmpWidgetEnabled)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closing here releases the statement even when a column lookup or a conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Does the same lookup and mapping as getUserById, but runs once as a read-only call and returns
   * the first matching row or null instead of observing the table.
   */
  public override suspend fun getUserByIdSuspend(userId: String): UserEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM users WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt, "lastActive")
      val _columnIndexOfDeviceTokens: Int = getColumnIndexOrThrow(_stmt, "deviceTokens")
      val _columnIndexOfWidgetEnabled: Int = getColumnIndexOrThrow(_stmt, "widgetEnabled")
      val _result: UserEntity?
      if (_stmt.step()) {
        val _tmpUid: String
        _tmpUid = _stmt.getText(_columnIndexOfUid)
        val _tmpUserName: String
        _tmpUserName = _stmt.getText(_columnIndexOfUserName)
        val _tmpEmail: String
        _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpLastActive: Long
        _tmpLastActive = _stmt.getLong(_columnIndexOfLastActive)
        val _tmpDeviceTokens: List<String>
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfDeviceTokens)
        _tmpDeviceTokens = __stringListConverter.toStringList(_tmp)
        val _tmpWidgetEnabled: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfWidgetEnabled).toInt()
        _tmpWidgetEnabled = _tmp_1 != 0
        _result = UserEntity(_tmpUid,_tmpUserName,_tmpEmail,_tmpProfilePicUrl,_tmpCreatedAt,_tmpLastActive,_tmpDeviceTokens,_tmpWidgetEnabled)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The IN list gets one placeholder per id, and the SQL is built once before the flow starts, so
   * it stays fixed for this flow. For three ids the query ends in uid IN (?,?,?).
   */
  public override fun getUsersByIds(userIds: List<String>): Flow<List<UserEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM users WHERE uid IN (")
    val _inputSize: Int = userIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order starting at 1, so they match the placeholders one to one. A
        // duplicate id binds twice, but each row matches IN at most once, so it still appears only
        // once.
        for (_item: String in userIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt, "lastActive")
        val _columnIndexOfDeviceTokens: Int = getColumnIndexOrThrow(_stmt, "deviceTokens")
        val _columnIndexOfWidgetEnabled: Int = getColumnIndexOrThrow(_stmt, "widgetEnabled")
        val _result: MutableList<UserEntity> = mutableListOf()
        // Collects every matching row in the order SQLite returns them, which need not follow
        // userIds. An id with no row adds nothing, so the result can be shorter than the input.
        while (_stmt.step()) {
          val _item_1: UserEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActive: Long
          _tmpLastActive = _stmt.getLong(_columnIndexOfLastActive)
          val _tmpDeviceTokens: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDeviceTokens)
          _tmpDeviceTokens = __stringListConverter.toStringList(_tmp)
          val _tmpWidgetEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWidgetEnabled).toInt()
          _tmpWidgetEnabled = _tmp_1 != 0
          _item_1 = UserEntity(_tmpUid,_tmpUserName,_tmpEmail,_tmpProfilePicUrl,_tmpCreatedAt,_tmpLastActive,_tmpDeviceTokens,_tmpWidgetEnabled)
          _result.add(_item_1)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the same IN query as getUsersByIds and runs it once as a read-only call, returning a
   * list that is never null.
   */
  public override suspend fun getUsersByIdsSuspend(userIds: List<String>): List<UserEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM users WHERE uid IN (")
    val _inputSize: Int = userIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL string is already complete here, so only binding, stepping and reading happen on the
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in userIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt, "lastActive")
        val _columnIndexOfDeviceTokens: Int = getColumnIndexOrThrow(_stmt, "deviceTokens")
        val _columnIndexOfWidgetEnabled: Int = getColumnIndexOrThrow(_stmt, "widgetEnabled")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: UserEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActive: Long
          _tmpLastActive = _stmt.getLong(_columnIndexOfLastActive)
          val _tmpDeviceTokens: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDeviceTokens)
          _tmpDeviceTokens = __stringListConverter.toStringList(_tmp)
          val _tmpWidgetEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWidgetEnabled).toInt()
          _tmpWidgetEnabled = _tmp_1 != 0
          _item_1 = UserEntity(_tmpUid,_tmpUserName,_tmpEmail,_tmpProfilePicUrl,_tmpCreatedAt,_tmpLastActive,_tmpDeviceTokens,_tmpWidgetEnabled)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the whole token list of one user in a write transaction. If no row has the uid,
   * nothing is changed and no error is raised.
   */
  public override suspend fun updateUserDeviceTokens(userId: String, deviceTokens: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE users SET deviceTokens = ? WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Converts the list to the same stored text form that the reads split back into a list.
      val _tmp: String = __stringListConverter.fromStringList(deviceTokens)
      _stmt.bindText(_argIndex, _tmp)
      // Index 2 is the uid in the WHERE clause, which follows the SET value at index 1.
      _argIndex = 2
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes enabled as 1 or 0, so a later read compares it to zero and gets the same Boolean back.
   */
  public override suspend fun updateWidgetStatus(userId: String, enabled: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE users SET widgetEnabled = ? WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deleting a uid that has no row changes nothing. Observers still get a new emission from
   * getUserById, in which case it emits null.
   */
  public override suspend fun deleteUser(userId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row, so running flows emit again with getUserById giving null and getUsersByIds
   * giving an empty list.
   */
  public override suspend fun deleteAllUsers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the single COUNT(*) value from column 0 and narrows it from Long to Int. The 0 branch
   * only applies if step produces no row.
   */
  public override suspend fun getUserCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM users"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds the eight values in the order of the column list, uid at 1 through widgetEnabled at 8.
   * With OR REPLACE, a row with a conflicting key is removed and the new row is inserted.
   */
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity> = object :
      EntityInsertAdapter<UserEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `users` (`uid`,`userName`,`email`,`profilePicUrl`,`createdAt`,`lastActive`,`deviceTokens`,`widgetEnabled`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, `entity`: UserEntity) {
      statement.bindText(1, `entity`.uid)
      statement.bindText(2, `entity`.userName)
      statement.bindText(3, `entity`.email)
      statement.bindText(4, `entity`.profilePicUrl)
      statement.bindLong(5, `entity`.createdAt)
      statement.bindLong(6, `entity`.lastActive)
      val _tmp: String = __stringListConverter.fromStringList(`entity`.deviceTokens)
      statement.bindText(7, _tmp)
      // Stores the Boolean as 1 or 0, which matches the nonzero test used when reading.
      val _tmp_1: Int = if (`entity`.widgetEnabled) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
    }
  }

  /**
   * Binds the eight SET values at 1 to 8 and the entity's uid again at 9 for WHERE. Because SET
   * uid and WHERE uid get the same value, this path cannot change a row's uid.
   */
  private val __updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity> = object :
      EntityDeleteOrUpdateAdapter<UserEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `users` SET `uid` = ?,`userName` = ?,`email` = ?,`profilePicUrl` = ?,`createdAt` = ?,`lastActive` = ?,`deviceTokens` = ?,`widgetEnabled` = ? WHERE `uid` = ?"

    protected override fun bind(statement: SQLiteStatement, `entity`: UserEntity) {
      statement.bindText(1, `entity`.uid)
      statement.bindText(2, `entity`.userName)
      statement.bindText(3, `entity`.email)
      statement.bindText(4, `entity`.profilePicUrl)
      statement.bindLong(5, `entity`.createdAt)
      statement.bindLong(6, `entity`.lastActive)
      val _tmp: String = __stringListConverter.fromStringList(`entity`.deviceTokens)
      statement.bindText(7, _tmp)
      val _tmp_1: Int = if (`entity`.widgetEnabled) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      statement.bindText(9, `entity`.uid)
    }
  }

  /**
   * Lists no converters that have to be supplied to the database, since the converter used here is
   * created in init.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
