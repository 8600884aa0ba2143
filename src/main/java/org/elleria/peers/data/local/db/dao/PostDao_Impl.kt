/*
 * Implements PostDao with Room for a single `posts` table, where each row maps to one PostEntity
 * and the sharedWith list is stored as a single text column through stringListConverter. Writes go
 * through two prepared-statement adapters or through hand-built DELETE and UPDATE statements, each
 * run by performSuspending as a writable transaction. Reads come in pairs. The Flow versions,
 * built with createFlow, re-run their query whenever the posts table is invalidated, while the
 * suspend versions run once on a read-only connection. Every read looks up column indexes by name,
 * steps the statement, rebuilds PostEntity objects field by field and closes the statement in a
 * finally block.
 */
package org.elleria.peers.data.local.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import org.elleria.peers.data.local.db.converters.StringListConverter
import org.elleria.peers.data.local.db.entities.PostEntity

@Suppress("ConvertToStringTemplate", "RedundantVisibilityModifier", "RemoveEmptyClassBody",
    "SimplifyBooleanWithConstants", "unused")
/**
 * Holds the database handle that every method runs on; the converter and the two adapters below
 * are created once per instance and reused by each call.
 */
public class PostDao_Impl(
  private val db: RoomDatabase,
) : PostDao {
  /**
   * Shared by both adapters and every read, so the text written for sharedWith and the text parsed
   * back always go through the same pair, fromStringList and toStringList.
   */
  private val stringListConverter: StringListConverter = StringListConverter()

  /**
   * Binds a PostEntity's eight fields in column order. With OR REPLACE, a new row that conflicts
   * on a unique constraint, such as an existing key, removes the old row and writes the new one
   * instead of failing.
   */
  private val insertAdapterOfPostEntity: EntityInsertAdapter<PostEntity> = object :
      EntityInsertAdapter<PostEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `posts` (`id`,`ownerId`,`ownerUsername`,`sharedWith`,`createdAt`,`updatedAt`,`storageUrl`,`caption`) VALUES (?,?,?,?,?,?,?,?)"

    // Parameter indexes are 1-based and must line up with the column list in createQuery;
    // reordering either side puts values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: PostEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.ownerId)
      statement.bindText(3, entity.ownerUsername)
      // The list is flattened to one string before binding because the column holds text; the read
      // paths reverse this with toStringList.
      val _tmp: String = stringListConverter.fromStringList(entity.sharedWith)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      statement.bindText(7, entity.storageUrl)
      statement.bindText(8, entity.caption)
    }
  }

  /**
   * Updates the row matched by id with all eight fields; OR ABORT makes a constraint violation
   * abort the statement with an error rather than skip or replace rows.
   */
  private val updateAdapterOfPostEntity: EntityDeleteOrUpdateAdapter<PostEntity> = object :
      EntityDeleteOrUpdateAdapter<PostEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `posts` SET `id` = ?,`ownerId` = ?,`ownerUsername` = ?,`sharedWith` = ?,`createdAt` = ?,`updatedAt` = ?,`storageUrl` = ?,`caption` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: PostEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.ownerId)
      statement.bindText(3, entity.ownerUsername)
      val _tmp: String = stringListConverter.fromStringList(entity.sharedWith)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      statement.bindText(7, entity.storageUrl)
      statement.bindText(8, entity.caption)
      // Index 9 feeds the WHERE id, while index 1 sets id to that same value, so the key never
      // changes through this adapter. An entity whose id has no row updates zero rows and does not
      // fail.
      statement.bindText(9, entity.id)
    }
  }

  /**
   * Writes run with isReadOnly false and inTransaction true, so the statement commits or rolls
   * back as a unit on a writable connection.
   */
  public override suspend fun insertPost(post: PostEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfPostEntity.insert(_connection, post)
  }

  /**
   * The whole list is inserted inside the one transaction opened here, so a failure on any element
   * rolls back the earlier ones; an empty list writes nothing.
   */
  public override suspend fun insertPosts(posts: List<PostEntity>): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfPostEntity.insert(_connection, posts)
  }

  /**
   * handle returns the number of rows changed, and that number is dropped here, so callers cannot
   * tell an update that matched no row from one that did.
   */
  public override suspend fun updatePost(post: PostEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapterOfPostEntity.handle(_connection, post)
  }

  // Runs the interface's default implementation inside a database transaction
  public override suspend fun insertPostsInTransaction(posts: List<PostEntity>): Unit =
      performInTransactionSuspending(db) {
    // super@PostDao_Impl reaches the default body declared on PostDao; writes it makes through
    // this DAO run inside the transaction opened by performInTransactionSuspending and commit or
    // roll back together.
    super@PostDao_Impl.insertPostsInTransaction(posts)
  }

  public override fun getPostById(postId: String): Flow<PostEntity?> {
    val _sql: String = "SELECT * FROM posts WHERE id = ?"
    // createFlow re-runs this block and emits a fresh result each time the posts table is
    // invalidated by a write, including writes from the methods in this class; inTransaction is
    // false, so each run is a plain read.
    return createFlow(db, false, arrayOf("posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        // Indexes are looked up by column name instead of being assumed from SELECT * order; a
        // missing column throws here before any row is read.
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: PostEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          // Reverses the fromStringList call made on insert, turning the stored text back into a
          // List.
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          // Arguments are positional in the PostEntity constructor, in the same order as the
          // columns of the insert statement.
          _result = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // a conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as getPostById, but run once with isReadOnly true and no transaction,
   * returning the current row or null instead of observing changes.
   */
  public override suspend fun getPostByIdSuspend(postId: String): PostEntity? {
    val _sql: String = "SELECT * FROM posts WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: PostEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _result = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUserPosts(userId: String): Flow<List<PostEntity>> {
    // Sorted by createdAt descending, so larger createdAt values come first; rows with equal
    // createdAt have no defined relative order.
    val _sql: String = "SELECT * FROM posts WHERE ownerId = ? ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        // An owner with no posts yields an empty list, and the Flow still emits it.
        val _result: MutableList<PostEntity> = mutableListOf()
        // Each step advances to the next row until step returns false, building one PostEntity per
        // row in query order.
        while (_stmt.step()) {
          val _item: PostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _item = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPostsByIds(postIds: List<String>): Flow<List<PostEntity>> {
    // The statement text depends on the list size, so it is assembled once per call outside the
    // flow block, and the block reuses it on every re-run.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM posts WHERE id IN (")
    val _inputSize: Int = postIds.size
    // Appends one ? per id, separated by commas. For three ids the SQL becomes SELECT * FROM posts
    // WHERE id IN (?,?,?) ORDER BY createdAt DESC.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY createdAt DESC")
    val _sql: String = _stringBuilder.toString()
    return createFlow(db, false, arrayOf("posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order starting at index 1, one per placeholder; a duplicate id still
        // returns its row once, since IN is a membership test.
        for (_item: String in postIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: MutableList<PostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: PostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _item_1 = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getPostsByIds with the same placeholder expansion. Ids with no matching
   * row are left out, so the result can be shorter than postIds.
   */
  public override suspend fun getPostsByIdsSuspend(postIds: List<String>): List<PostEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM posts WHERE id IN (")
    val _inputSize: Int = postIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY createdAt DESC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in postIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: MutableList<PostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: PostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _item_1 = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getUserPosts, read on a read-only connection with the same ordering
   * and mapping.
   */
  public override suspend fun getUserPostsSuspend(userId: String): List<PostEntity> {
    val _sql: String = "SELECT * FROM posts WHERE ownerId = ? ORDER BY createdAt DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: MutableList<PostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _item = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no filter, so every invalidation of posts makes this Flow re-read and re-map the entire
   * table.
   */
  public override fun getAllPosts(): Flow<List<PostEntity>> {
    val _sql: String = "SELECT * FROM posts ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _cursorIndexOfOwnerUsername: Int = getColumnIndexOrThrow(_stmt, "ownerUsername")
        val _cursorIndexOfSharedWith: Int = getColumnIndexOrThrow(_stmt, "sharedWith")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfStorageUrl: Int = getColumnIndexOrThrow(_stmt, "storageUrl")
        val _cursorIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _result: MutableList<PostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_cursorIndexOfOwnerId)
          val _tmpOwnerUsername: String
          _tmpOwnerUsername = _stmt.getText(_cursorIndexOfOwnerUsername)
          val _tmpSharedWith: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_cursorIndexOfSharedWith)
          _tmpSharedWith = stringListConverter.toStringList(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          val _tmpStorageUrl: String
          _tmpStorageUrl = _stmt.getText(_cursorIndexOfStorageUrl)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_cursorIndexOfCaption)
          _item = PostEntity(_tmpId,_tmpOwnerId,_tmpOwnerUsername,_tmpSharedWith,_tmpCreatedAt,_tmpUpdatedAt,_tmpStorageUrl,_tmpCaption)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns exactly one row even on an empty table, so the else branch is not reached for
   * this query; the count is read as a Long and narrowed to Int.
   */
  public override suspend fun getPostCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM posts"
    return performSuspending(db, true, false) { _connection ->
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
  }

  /**
   * step runs the DELETE once; an id with no row deletes nothing and raises no error.
   */
  public override suspend fun deletePost(postId: String): Unit = performSuspending(db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM posts WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, postId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the sharedWith column, leaving updatedAt and the other fields as stored. The list
   * is encoded with the same fromStringList the adapters use, so reads parse it back.
   */
  public override suspend fun updatePostSharedWith(postId: String, sharedWith: List<String>): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE posts SET sharedWith = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: String = stringListConverter.fromStringList(sharedWith)
      _stmt.bindText(_argIndex, _tmp)
      // Set explicitly to 2 for the WHERE id, matching the second ? in the SQL.
      _argIndex = 2
      _stmt.bindText(_argIndex, postId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row in posts within one writable transaction; Flows observing posts re-run after
   * rows are removed and emit empty results.
   */
  public override suspend fun deleteAllPosts(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM posts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty, so nothing has to be supplied from outside for this DAO; the only
     * converter it uses is the one it constructs in stringListConverter.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
