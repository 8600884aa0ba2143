/*
 * Builds and checks the local SQLite schema for PeersDatabase from the TABLES map, and hands out
 * one DAO instance per type. On a fresh file, createAllTables creates every table plus
 * room_master_table, which holds IDENTITY_HASH. When Room validates the schema, onValidateSchema
 * compares the tables on disk with the same map. The TABLES keys also feed the invalidation
 * tracker and clearAllTables, so a table added to TABLES is created, validated, observed and
 * cleared without further wiring.
 */
package org.elleria.peers.data.local.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import org.elleria.peers.data.local.db.dao.CommentDao
import org.elleria.peers.data.local.db.dao.CommentDao_Impl
import org.elleria.peers.data.local.db.dao.ConnectionDao
import org.elleria.peers.data.local.db.dao.ConnectionDao_Impl
import org.elleria.peers.data.local.db.dao.PostDao
import org.elleria.peers.data.local.db.dao.PostDao_Impl
import org.elleria.peers.data.local.db.dao.ReactionDao
import org.elleria.peers.data.local.db.dao.ReactionDao_Impl
import org.elleria.peers.data.local.db.dao.UserDao
import org.elleria.peers.data.local.db.dao.UserDao_Impl
import org.elleria.peers.data.local.db.dao.UsernameDao
import org.elleria.peers.data.local.db.dao.UsernameDao_Impl

/**
 * The implementation Room looks up by name for PeersDatabase, in the form Room generates.
 */
@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName", "LocalVariableName")
public class PeersDatabase_Impl : PeersDatabase() {
  /**
   * Each DAO is built on first use, bound to this database, and the same instance is returned on
   * every later call.
   */
  private val _postDao: Lazy<PostDao> = lazy { PostDao_Impl(this) }

  private val _commentDao: Lazy<CommentDao> = lazy { CommentDao_Impl(this) }

  private val _userDao: Lazy<UserDao> = lazy { UserDao_Impl(this) }

  private val _usernameDao: Lazy<UsernameDao> = lazy { UsernameDao_Impl(this) }

  private val _reactionDao: Lazy<ReactionDao> = lazy { ReactionDao_Impl(this) }

  private val _connectionDao: Lazy<ConnectionDao> = lazy { ConnectionDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1, with IDENTITY_HASH passed as both the identity hash and the legacy hash; Room
    // compares these with the hash stored in room_master_table to decide whether the file matches
    // this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // TABLES is a linked map, so tables are created in the order they are listed.
        for ((_table, _columns) in TABLES) {
          // For usernames this yields `username` TEXT NOT NULL,`userId` TEXT NOT NULL,`createdAt`
          // INTEGER NOT NULL, and the statement then adds PRIMARY KEY(`username`); because every
          // column is NOT NULL, entities can never store a null field.
          val _defs: String = _columns.joinToString(",") { "`${it.first}` ${it.second} NOT NULL" }
          connection.execSQL("CREATE TABLE IF NOT EXISTS `$_table` ($_defs, PRIMARY KEY(`${_columns[0].first}`))")
        }
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row that holds the current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      // Drops only the entity tables; room_master_table stays, and createAllTables rewrites its
      // row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        for (_table in TABLES.keys) {
          connection.execSQL("DROP TABLE IF EXISTS `$_table`")
        }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts table-change tracking on every open; Flows built with createFlow rely on it to
      // re-run their queries.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Room's pre-migration step, which drops FTS sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        for ((_table, _columns) in TABLES) {
          val _columnsMap: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(_columns.size)
          // Rebuilds the table the way the schema defines it: every column not-null, the first
          // column at primary-key position 1 and the rest at 0, and no default value.
          _columns.forEachIndexed { _index, (_name, _type) ->
            _columnsMap.put(_name, TableInfo.Column(_name, _type, true, if (_index == 0) 1 else 0, null,
                TableInfo.CREATED_FROM_ENTITY))
          }
          // No foreign keys and no indices are expected, so a table on disk that has either fails
          // the comparison.
          val _info: TableInfo = TableInfo(_table, _columnsMap, mutableSetOf(), mutableSetOf())
          val _existing: TableInfo = TableInfo.read(connection, _table)
          // The first table that differs ends validation with a message showing the expected and
          // found info, and the remaining tables are not checked.
          if (!_info.equals(_existing)) {
            return RoomOpenDelegate.ValidationResult(false, """$_table(org.elleria.peers.data.local.db).
                |Expected:
                |""".trimMargin() + _info + """
                |
                | Found:
                |""".trimMargin() + _existing)
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so only the six entity table names are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES.keys.toTypedArray())
  }

  public override fun clearAllTables() {
    // The false flag tells Room that these tables have no foreign keys, which matches the empty
    // foreign-key sets used in validation; rows are deleted from every table in TABLES.
    super.performClear(false, *TABLES.keys.toTypedArray())
  }

  /**
   * Maps each DAO interface to the converter classes its implementation requires, so Room can
   * check that the builder supplies them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PostDao::class, PostDao_Impl.requiredConverters)
    _typeConvertersMap.put(CommentDao::class, CommentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UsernameDao::class, UsernameDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReactionDao::class, ReactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConnectionDao::class, ConnectionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations exist, so there are no spec classes, and createAutoMigrations below also
   * returns an empty list.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun postDao(): PostDao = _postDao.value

  public override fun commentDao(): CommentDao = _commentDao.value

  public override fun userDao(): UserDao = _userDao.value

  public override fun usernameDao(): UsernameDao = _usernameDao.value

  public override fun reactionDao(): ReactionDao = _reactionDao.value

  public override fun connectionDao(): ConnectionDao = _connectionDao.value

  private companion object {
    /**
     * Room compares this value with the hash stored in the file. A file holding the same hash is
     * taken as matching without further checks, so this value must change whenever TABLES changes.
     */
    const val IDENTITY_HASH: String = "6d1a0e3c2b7f49e58f0c1d2a3b4c5d6e"

    /**
     * Each table's columns as the DAOs bind them, primary key first.
     */
    val TABLES: Map<String, List<Pair<String, String>>> = linkedMapOf(
      "posts" to listOf("id" to "TEXT", "ownerId" to "TEXT", "ownerUsername" to "TEXT",
          "sharedWith" to "TEXT", "createdAt" to "INTEGER", "updatedAt" to "INTEGER",
          "storageUrl" to "TEXT", "caption" to "TEXT"),
      "comments" to listOf("id" to "TEXT", "postId" to "TEXT", "authorId" to "TEXT",
          "authorUsername" to "TEXT", "text" to "TEXT", "createdAt" to "INTEGER"),
      "users" to listOf("uid" to "TEXT", "userName" to "TEXT", "email" to "TEXT",
          "profilePicUrl" to "TEXT", "createdAt" to "INTEGER", "lastActive" to "INTEGER",
          "deviceTokens" to "TEXT", "widgetEnabled" to "INTEGER"),
      "usernames" to listOf("username" to "TEXT", "userId" to "TEXT", "createdAt" to "INTEGER"),
      "reactions" to listOf("id" to "TEXT", "postId" to "TEXT", "uid" to "TEXT",
          "authorUsername" to "TEXT", "reaction" to "INTEGER", "createdAt" to "INTEGER"),
      "connections" to listOf("id" to "TEXT", "user1Id" to "TEXT", "user1Name" to "TEXT",
          "postsUser1" to "TEXT", "user2Id" to "TEXT", "user2Name" to "TEXT",
          "postsUser2" to "TEXT", "createdAt" to "INTEGER", "updatedAt" to "INTEGER"),
    )
  }
}
