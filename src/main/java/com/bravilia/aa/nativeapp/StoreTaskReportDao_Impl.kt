/*
 * Reads, writes and conditionally deletes report drafts in store_task_report_drafts through Room
 * for StoreTaskReportDao. Drafts are keyed by scope, taskId and store, and all six columns are
 * bound and read as text. write goes through one insert adapter built in init; read and
 * removeExact prepare their own statements and close them in finally. Writes run in a transaction
 * via performSuspending(db, false, true), and reads run read-only via performSuspending(db, true,
 * false).
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class StoreTaskReportDao_Impl(
  __db: RoomDatabase,
) : StoreTaskReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStoreTaskReportDraft: EntityInsertAdapter<StoreTaskReportDraft>
  init {
    this.__db = __db
    this.__insertAdapterOfStoreTaskReportDraft = object : EntityInsertAdapter<StoreTaskReportDraft>() {
      // OR REPLACE on the scope, taskId and store key means that writing a draft for an existing
      // key overwrites all three of its text fields.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `store_task_report_drafts` (`scope`,`taskId`,`store`,`added`,`removed`,`photos`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoreTaskReportDraft) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.taskId)
        statement.bindText(3, entity.store)
        statement.bindText(4, entity.added)
        statement.bindText(5, entity.removed)
        statement.bindText(6, entity.photos)
      }
    }
  }

  public override suspend fun write(draft: StoreTaskReportDraft): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStoreTaskReportDraft.insert(_connection, draft)
  }

  public override suspend fun read(
    scope: String,
    taskId: String,
    store: String,
  ): StoreTaskReportDraft? {
    val _sql: String = "SELECT * FROM store_task_report_drafts WHERE scope = ? AND taskId = ? AND store = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        // Column positions are looked up by name on the prepared statement before stepping, so the
        // SELECT * column order doesn't matter; a missing column throws.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfRemoved: Int = getColumnIndexOrThrow(_stmt, "removed")
        val _columnIndexOfPhotos: Int = getColumnIndexOrThrow(_stmt, "photos")
        val _result: StoreTaskReportDraft?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpAdded: String
          _tmpAdded = _stmt.getText(_columnIndexOfAdded)
          val _tmpRemoved: String
          _tmpRemoved = _stmt.getText(_columnIndexOfRemoved)
          val _tmpPhotos: String
          _tmpPhotos = _stmt.getText(_columnIndexOfPhotos)
          _result = StoreTaskReportDraft(_tmpScope,_tmpTaskId,_tmpStore,_tmpAdded,_tmpRemoved,_tmpPhotos)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeExact(
    scope: String,
    task: String,
    store: String,
    added: String,
    removed: String,
    photos: String,
  ): Int {
    // added, removed and photos are compared as exact text, so equal content stored with a
    // different order or spacing won't match.
    val _sql: String = """
        DELETE FROM store_task_report_drafts
        WHERE scope = ? AND taskId = ? AND store = ?
          AND added = ? AND removed = ? AND photos = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, task)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        _argIndex = 4
        _stmt.bindText(_argIndex, added)
        _argIndex = 5
        _stmt.bindText(_argIndex, removed)
        _argIndex = 6
        _stmt.bindText(_argIndex, photos)
        _stmt.step()
        // The count is read on the same connection right after the DELETE, so it counts that
        // statement's deletions: 1 when the draft still holds the given text, and 0 otherwise. For
        // example, if added was read as ["a"] and then rewritten to ["a","b"], the call returns 0
        // and the newer draft stays.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a Kotlin String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
