/*
 * Runs the comments queries on Room's SQLite connection. Writes go through performSuspending as
 * non-read-only transactions, and one-shot reads run as read-only calls outside a transaction.
 * getCommentsForPost wraps the same SELECT in a Flow that re-runs whenever the comments table
 * changes. Both list reads share readComments, which maps rows to CommentEntity by column name,
 * and both inserts share one adapter whose statement replaces any row with the same id.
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
import org.elleria.peers.data.local.db.entities.CommentEntity

/**
 * Implements CommentDao over the `comments` table, in the form Room generates.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CommentDao_Impl(
  private val db: RoomDatabase
) : CommentDao {
  /**
   * Binds the six fields in the column order of the INSERT, using 1-based positions, so a new
   * field needs a column name, a ?, and a bind at the matching index.
   */
  private val insertAdapterOfCommentEntity: EntityInsertAdapter<CommentEntity> = object :
      EntityInsertAdapter<CommentEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `comments` (`id`,`postId`,`authorId`,`authorUsername`,`text`,`createdAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CommentEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.postId)
      statement.bindText(3, entity.authorId)
      statement.bindText(4, entity.authorUsername)
      statement.bindText(5, entity.text)
      statement.bindLong(6, entity.createdAt)
    }
  }

  public override suspend fun insertComment(comment: CommentEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfCommentEntity.insert(_connection, comment)
  }

  /**
   * Inserts the whole list inside one transaction; an empty list writes no row.
   */
  public override suspend fun insertComments(comments: List<CommentEntity>): Unit =
      performSuspending(db, false, true) { _connection ->
    insertAdapterOfCommentEntity.insert(_connection, comments)
  }

  public override fun getCommentsForPost(postId: String): Flow<List<CommentEntity>> {
    val _sql: String = "SELECT * FROM comments WHERE postId = ? ORDER BY createdAt ASC"
    // Room re-runs this block whenever the comments table is invalidated and emits a fresh list in
    // createdAt order.
    return createFlow(db, false, arrayOf("comments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        readComments(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCommentsForPostSuspend(postId: String): List<CommentEntity> {
    val _sql: String = "SELECT * FROM comments WHERE postId = ? ORDER BY createdAt ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        readComments(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Columns are found by name, so the order of SELECT * does not matter, and getColumnIndexOrThrow
   * fails if a column is missing. Each value is read as non-null text or long, which relies on the
   * NOT NULL columns. When no rows match, the result is an empty list.
   */
  private fun readComments(_stmt: SQLiteStatement): List<CommentEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
    val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
    val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _result: MutableList<CommentEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(CommentEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfPostId),
          _stmt.getText(_columnIndexOfAuthorId), _stmt.getText(_columnIndexOfAuthorUsername),
          _stmt.getText(_columnIndexOfText), _stmt.getLong(_columnIndexOfCreatedAt)))
    }
    return _result
  }

  /**
   * COUNT(*) yields one row; the fallback of 0 covers a statement that returns none, and the long
   * is narrowed to Int.
   */
  public override suspend fun getCommentCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM comments"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /**
   * Deletes by primary key; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteComment(commentId: String): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM comments WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, commentId)
      _stmt.step()
    }
  }

  public override suspend fun deleteAllComments(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM comments"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
