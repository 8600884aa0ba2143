/*
 * Runs the queries for the usernames table, where username is the primary key and each row maps a
 * name to a userId. Every single-row lookup, including the Flow from getUsernameDocument, goes
 * through readDocument, which returns the first matching row or null. Writes run in non-read-only
 * transactions via performSuspending, and inserting an existing username replaces its row.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.entities.UsernameDocumentEntity

/**
 * Implements UsernameDao over the `usernames` table, in the form Room generates.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class UsernameDao_Impl(
  private val db: RoomDatabase
) : UsernameDao {
  private val insertAdapterOfUsernameDocumentEntity: EntityInsertAdapter<UsernameDocumentEntity> =
      object : EntityInsertAdapter<UsernameDocumentEntity>() {
    // Because of OR REPLACE, inserting a username that already exists overwrites its userId and
    // createdAt instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `usernames` (`username`,`userId`,`createdAt`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UsernameDocumentEntity) {
      statement.bindText(1, entity.username)
      statement.bindText(2, entity.userId)
      statement.bindLong(3, entity.createdAt)
    }
  }

  public override suspend fun insertUsernameDocument(document: UsernameDocumentEntity): Unit =
      performSuspending(db, false, true) { _connection ->
    insertAdapterOfUsernameDocumentEntity.insert(_connection, document)
  }

  public override fun getUsernameDocument(username: String): Flow<UsernameDocumentEntity?> {
    val _sql: String = "SELECT * FROM usernames WHERE username = ?"
    // Re-queries whenever the usernames table changes, emitting null while the name is absent.
    return createFlow(db, false, arrayOf("usernames")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, username)
        readDocument(_stmt)
      }
    }
  }

  public override suspend fun getUsernameDocumentSuspend(username: String): UsernameDocumentEntity? {
    val _sql: String = "SELECT * FROM usernames WHERE username = ?"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, username)
        readDocument(_stmt)
      }
    }
  }

  /**
   * userId is not a key, so if several rows share it, readDocument returns whichever row SQLite
   * yields first.
   */
  public override suspend fun getUsernameDocumentByUserId(userId: String): UsernameDocumentEntity? {
    val _sql: String = "SELECT * FROM usernames WHERE userId = ?"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, userId)
        readDocument(_stmt)
      }
    }
  }

  /**
   * Steps only once, so a second match is ignored and an empty result gives null. Columns are
   * looked up by name and read as non-null values.
   */
  private fun readDocument(_stmt: SQLiteStatement): UsernameDocumentEntity? {
    val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    return if (_stmt.step()) {
      UsernameDocumentEntity(_stmt.getText(_columnIndexOfUsername),
          _stmt.getText(_columnIndexOfUserId), _stmt.getLong(_columnIndexOfCreatedAt))
    } else {
      null
    }
  }

  public override suspend fun isUsernameTaken(username: String): Boolean {
    // EXISTS returns a single 0 or 1. For example, when no row exists for "bob" it returns 0, so
    // the result is false, and a statement that yields no row at all also gives false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM usernames WHERE username = ?)"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, username)
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      }
    }
  }

  /**
   * Deleting a username that is not present removes nothing.
   */
  public override suspend fun deleteUsernameDocument(username: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM usernames WHERE username = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, username)
      _stmt.step()
    }
  }

  public override suspend fun deleteAllUsernames(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM usernames"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Reads the single COUNT(*) row, narrowed to Int, or 0 if no row comes back.
   */
  public override suspend fun getUsernameCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM usernames"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
