/*
 * Implements the outbox DAO over the chat_text_outbox table with prepared SQL run on connections
 * from the database. Writes go through performSuspending on a writable connection inside a
 * transaction, and the two one-shot reads use a read-only connection with no transaction. observe
 * wraps the same kind of select in a flow that queries again when the table changes. Every select
 * maps rows to PendingChatText the same way: columns are found by name, nullable columns are
 * checked with isNull, and the failed flag travels as 0 or 1. Each statement is closed in a
 * finally block once its step loop ends or throws.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The only state is the database and the insert adapter, both set once in init, so calls share
 * nothing but the database itself.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RedundantVisibilityModifier", "KotlinRedundantDiagnosticSuppress"])
public class ChatTextOutboxDao_Impl(
  __db: RoomDatabase,
) : ChatTextOutboxDao {
  private val __db: RoomDatabase

  /**
   * Binds a PendingChatText to the twelve-column insert; it is built once and reused by every
   * enqueue call.
   */
  private val __insertAdapterOfPendingChatText: EntityInsertAdapter<PendingChatText>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingChatText = object : EntityInsertAdapter<PendingChatText>() {
      // OR ABORT makes a constraint violation fail the statement, so enqueue throws instead of
      // replacing or silently skipping a row. The column list order fixes the bind positions used
      // below.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `chat_text_outbox` (`scope`,`id`,`conversationId`,`content`,`replyId`,`quote`,`createdAt`,`attempts`,`failed`,`photoList`,`voiceId`,`voiceSeconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 12 follow the column list exactly, so adding or reordering a column means
      // changing the SQL text and these indices together. The four nullable fields bind SQL NULL
      // rather than text.
      protected override fun bind(statement: SQLiteStatement, entity: PendingChatText) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.conversationId)
        statement.bindText(4, entity.content)
        val _tmpReplyId: String? = entity.replyId
        if (_tmpReplyId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpReplyId)
        }
        val _tmpQuote: String? = entity.quote
        if (_tmpQuote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpQuote)
        }
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.attempts.toLong())
        // Stored as 1 or 0 so that the failed = 0 filter in eligible and the failed = 1 filter in
        // retry match it.
        val _tmp: Int = if (entity.failed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.photoList)
        val _tmpVoiceId: String? = entity.voiceId
        if (_tmpVoiceId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpVoiceId)
        }
        val _tmpVoiceSeconds: Double? = entity.voiceSeconds
        if (_tmpVoiceSeconds == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpVoiceSeconds)
        }
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction and suspends until the row is
   * written or the insert throws.
   */
  public override suspend fun enqueue(draft: PendingChatText): Unit = performSuspending(this.__db, false, true) { _connection ->
    __insertAdapterOfPendingChatText.insert(_connection, draft)
  }

  /**
   * Emits the whole matching list, oldest first, and runs the query again each time a write that
   * changes chat_text_outbox invalidates it. As a result, enqueue, confirm, recordAttempt and
   * retry can each lead to a fresh list. A scope with no rows emits an empty list.
   */
  public override fun observe(scope: String): Flow<List<PendingChatText>> {
    val _sql: String = "SELECT * FROM chat_text_outbox WHERE scope = ? ORDER BY createdAt, id"
    return createFlow(this.__db, false, arrayOf("chat_text_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        // Columns are located by name, not by their position in SELECT *, so the table's column
        // order does not matter here; a missing column throws before any row is read.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPhotoList: Int = getColumnIndexOrThrow(_stmt, "photoList")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfVoiceSeconds: Int = getColumnIndexOrThrow(_stmt, "voiceSeconds")
        // Filled in the order the rows come back, which the ORDER BY fixes as createdAt then id.
        // Two drafts with the same createdAt therefore sort by their id text.
        val _result: MutableList<PendingChatText> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingChatText
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          // attempts is read as a 64-bit value and narrowed with toInt, which keeps only the low
          // 32 bits of anything larger.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          // Any nonzero value counts as failed, not just 1.
          _tmpFailed = _tmp != 0
          val _tmpPhotoList: String
          _tmpPhotoList = _stmt.getText(_columnIndexOfPhotoList)
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpVoiceSeconds: Double?
          if (_stmt.isNull(_columnIndexOfVoiceSeconds)) {
            _tmpVoiceSeconds = null
          } else {
            _tmpVoiceSeconds = _stmt.getDouble(_columnIndexOfVoiceSeconds)
          }
          // Arguments go in the same order as the table columns. A change to PendingChatText's
          // parameters must be mirrored here and in the other two selects.
          _item = PendingChatText(_tmpScope,_tmpId,_tmpConversationId,_tmpContent,_tmpReplyId,_tmpQuote,_tmpCreatedAt,_tmpAttempts,_tmpFailed,_tmpPhotoList,_tmpVoiceId,_tmpVoiceSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when the column lookup or the row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read on a read-only connection without a transaction, using the same row mapping as
   * observe. A draft marked failed by recordAttempt stays out of this list until retry clears the
   * flag.
   */
  public override suspend fun eligible(scope: String): List<PendingChatText> {
    val _sql: String = "SELECT * FROM chat_text_outbox WHERE scope = ? AND failed = 0 ORDER BY createdAt, id"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPhotoList: Int = getColumnIndexOrThrow(_stmt, "photoList")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfVoiceSeconds: Int = getColumnIndexOrThrow(_stmt, "voiceSeconds")
        val _result: MutableList<PendingChatText> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingChatText
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpPhotoList: String
          _tmpPhotoList = _stmt.getText(_columnIndexOfPhotoList)
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpVoiceSeconds: Double?
          if (_stmt.isNull(_columnIndexOfVoiceSeconds)) {
            _tmpVoiceSeconds = null
          } else {
            _tmpVoiceSeconds = _stmt.getDouble(_columnIndexOfVoiceSeconds)
          }
          _item = PendingChatText(_tmpScope,_tmpId,_tmpConversationId,_tmpContent,_tmpReplyId,_tmpQuote,_tmpCreatedAt,_tmpAttempts,_tmpFailed,_tmpPhotoList,_tmpVoiceId,_tmpVoiceSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every draft for one conversation in send order, including failed ones, since this
   * query has no failed filter. An unknown conversation yields an empty list.
   */
  public override suspend fun forConversation(scope: String, conversation: String): List<PendingChatText> {
    val _sql: String = "SELECT * FROM chat_text_outbox WHERE scope = ? AND conversationId = ? ORDER BY createdAt, id"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        _stmt.bindText(2, conversation)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPhotoList: Int = getColumnIndexOrThrow(_stmt, "photoList")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfVoiceSeconds: Int = getColumnIndexOrThrow(_stmt, "voiceSeconds")
        val _result: MutableList<PendingChatText> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingChatText
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpPhotoList: String
          _tmpPhotoList = _stmt.getText(_columnIndexOfPhotoList)
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpVoiceSeconds: Double?
          if (_stmt.isNull(_columnIndexOfVoiceSeconds)) {
            _tmpVoiceSeconds = null
          } else {
            _tmpVoiceSeconds = _stmt.getDouble(_columnIndexOfVoiceSeconds)
          }
          _item = PendingChatText(_tmpScope,_tmpId,_tmpConversationId,_tmpContent,_tmpReplyId,_tmpQuote,_tmpCreatedAt,_tmpAttempts,_tmpFailed,_tmpPhotoList,_tmpVoiceId,_tmpVoiceSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the draft outright. When no row has this scope and id, the delete changes nothing and
   * no error or count is reported.
   */
  public override suspend fun confirm(
    scope: String,
    id: String,
  ) {
    val _sql: String = "DELETE FROM chat_text_outbox WHERE scope = ? AND id = ?"
    return performSuspending(this.__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        _stmt.bindText(2, id)
        // A single step runs the write; there is no result row to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites both columns with the caller's values rather than incrementing them, so the caller
   * passes the new total, for example 3 after a third failed send. Both scope and id must match,
   * or nothing changes.
   */
  public override suspend fun recordAttempt(
    scope: String,
    id: String,
    attempts: Int,
    failed: Boolean,
  ) {
    val _sql: String = "UPDATE chat_text_outbox SET attempts = ?, failed = ? WHERE scope = ? AND id = ?"
    return performSuspending(this.__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind positions follow the placeholders in order: attempts, failed, scope, then id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 2
        // false becomes 0, which keeps the row visible to eligible; true becomes 1 and hides it.
        val _tmp: Int = if (failed) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a failed draft to the queue by zeroing attempts and clearing the flag. The failed = 1
   * condition makes it a no-op for drafts that are not failed. A row with attempts 2 and failed 0
   * keeps its count of 2, while one with attempts 5 and failed 1 becomes 0 and 0 and shows up in
   * eligible again.
   */
  public override suspend fun retry(scope: String, id: String) {
    val _sql: String = "UPDATE chat_text_outbox SET attempts = 0, failed = 0 WHERE scope = ? AND id = ? AND failed = 1"
    return performSuspending(this.__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        _stmt.bindText(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are needed, since every column maps directly to text, an
   * integer or a real.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
