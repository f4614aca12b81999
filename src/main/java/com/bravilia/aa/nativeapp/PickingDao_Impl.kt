/*
 * Persists and reads picking data in a Room-backed SQLite database: items, stores, an access flag,
 * pending change requests and an import marker. Every table is keyed by a scope string. Five
 * insert adapters, built once per instance, turn entity objects into bound INSERT statements, and
 * the put methods and finishFlutterImport pass them to performSuspending as writes inside a
 * transaction. Read methods prepare a SELECT, bind the scope and any id, look columns up by name,
 * step through rows and rebuild entities, then close the statement in a finally block. Booleans
 * are stored as 0/1 integers and nullable fields as SQL NULL, and reads mirror that mapping, while
 * delete methods remove rows by scope or by scope and request id.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements PickingDao over one RoomDatabase. Every method suspends and reaches the database only
 * through performSuspending, and each one prepares and closes its own statement, so no statement
 * is held between calls.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class PickingDao_Impl(
  private val db: RoomDatabase,
) : PickingDao {
  /**
   * Writes one row per PickingItem into warehouse_items. With OR REPLACE, a row that clashes with
   * an existing key is deleted and the new one inserted, so putting the same items again
   * overwrites them instead of failing.
   */
  private val insertAdapterOfPickingItem: EntityInsertAdapter<PickingItem> = object :
      EntityInsertAdapter<PickingItem>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `warehouse_items` (`scope`,`id`,`store`,`article`,`name`,`barcode`,`source`,`quantity`,`checkedAt`,`manager`,`pickedBy`,`collected`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the 13 placeholders in the column order of createQuery. Indexes are 1-based and must
    // stay aligned with that column list, because a shift would write each value into its
    // neighbour's column.
    public override fun bind(statement: SQLiteStatement, entity: PickingItem) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.id)
      statement.bindText(3, entity.store)
      statement.bindText(4, entity.article)
      statement.bindText(5, entity.name)
      // Optional text columns are read into a local first, so the null check and the bind see the
      // same value; null is bound as SQL NULL.
      val _tmpBarcode: String? = entity.barcode
      if (_tmpBarcode == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpBarcode)
      }
      statement.bindText(7, entity.source)
      // quantity is an Int, widened to the 64-bit integer that bindLong takes.
      statement.bindLong(8, entity.quantity.toLong())
      statement.bindText(9, entity.checkedAt)
      val _tmpManager: String? = entity.manager
      if (_tmpManager == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpManager)
      }
      val _tmpPickedBy: String? = entity.pickedBy
      if (_tmpPickedBy == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpPickedBy)
      }
      // Boolean.compareTo(false) gives 1 for true and 0 for false, so collected is stored as 1, 0,
      // or NULL when the field is null. items() and item() read it back as null, false for 0, and
      // true for any other value.
      val _tmpCollected: Int? = entity.collected?.compareTo(false)
      if (_tmpCollected == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpCollected.toLong())
      }
      // version is bound as a Long without conversion and is read back with getLong, so no
      // narrowing happens on this column.
      statement.bindLong(13, entity.version)
    }
  }

  /**
   * Store rows go into warehouse_stores with the same replace-on-conflict rule, and all three
   * columns are bound as non-null text.
   */
  private val insertAdapterOfPickingStore: EntityInsertAdapter<PickingStore> = object :
      EntityInsertAdapter<PickingStore>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `warehouse_stores` (`scope`,`code`,`title`) VALUES (?,?,?)"

    public override fun bind(statement: SQLiteStatement, entity: PickingStore) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.code)
      statement.bindText(3, entity.title)
    }
  }

  /**
   * Holds one canCollect flag per scope row. The flag is written as 1 or 0, and access() treats
   * any nonzero value as true.
   */
  private val insertAdapterOfPickingAccess: EntityInsertAdapter<PickingAccess> = object :
      EntityInsertAdapter<PickingAccess>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `warehouse_access` (`scope`,`canCollect`) VALUES (?,?)"

    public override fun bind(statement: SQLiteStatement, entity: PickingAccess) {
      statement.bindText(1, entity.scope)
      val _tmp: Int = if (entity.canCollect) 1 else 0
      statement.bindLong(2, _tmp.toLong())
    }
  }

  /**
   * Writes a pending request with OR REPLACE, so putPending both creates and updates: a
   * PickingPending whose key matches an existing row replaces every column of that row.
   */
  private val insertAdapterOfPickingPending: EntityInsertAdapter<PickingPending> = object :
      EntityInsertAdapter<PickingPending>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `warehouse_pending` (`scope`,`requestId`,`desired`,`baseVersion`,`attempt`,`submitted`,`submittedVersion`,`conflict`) VALUES (?,?,?,?,?,?,?,?)"

    public override fun bind(statement: SQLiteStatement, entity: PickingPending) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.requestId)
      val _tmp: Int = if (entity.desired) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindLong(4, entity.baseVersion)
      val _tmpAttempt: String? = entity.attempt
      if (_tmpAttempt == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAttempt)
      }
      // submitted has three states. Through compareTo(false), true is bound as 1 and false as 0,
      // and null is bound as NULL, which matches the isNull checks in both pending readers.
      val _tmpSubmitted: Int? = entity.submitted?.compareTo(false)
      if (_tmpSubmitted == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSubmitted.toLong())
      }
      // submittedVersion is bound as NULL when it is null, and the readers keep that null instead
      // of turning it into 0.
      val _tmpSubmittedVersion: Long? = entity.submittedVersion
      if (_tmpSubmittedVersion == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpSubmittedVersion)
      }
      // conflict is non-null, so it is always bound as 1 or 0 and is read back without a null
      // check.
      val _tmpConflict: Int = if (entity.conflict) 1 else 0
      statement.bindLong(8, _tmpConflict.toLong())
    }
  }

  /**
   * Records that an operation ran for a scope. OR IGNORE makes SQLite drop a row that would break
   * a uniqueness or key constraint without raising an error, so a repeated record is skipped where
   * the table enforces such a key.
   */
  private val insertAdapterOfFlutterPickingImport: EntityInsertAdapter<FlutterPickingImport> = object
      : EntityInsertAdapter<FlutterPickingImport>() {
    public override fun createQuery(): String =
        "INSERT OR IGNORE INTO `flutter_picking_import` (`scope`,`operation`) VALUES (?,?)"

    public override fun bind(statement: SQLiteStatement, entity: FlutterPickingImport) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.operation)
    }
  }

  /**
   * performSuspending(db, false, true) runs the block as a write inside a transaction, so the
   * whole list is stored or none of it is if an insert throws. An empty list inserts nothing.
   */
  public override suspend fun putItems(items: List<PickingItem>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPickingItem.insert(_connection, items)
  }

  public override suspend fun putStores(stores: List<PickingStore>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPickingStore.insert(_connection, stores)
  }

  /**
   * Inserts the single access row for its scope and replaces any row with the same key.
   */
  public override suspend fun putAccess(access: PickingAccess): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPickingAccess.insert(_connection, access)
  }

  /**
   * Creates or overwrites one pending request in its own write transaction.
   */
  public override suspend fun putPending(pending: PickingPending): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPickingPending.insert(_connection, pending)
  }

  /**
   * Marks an import as done by inserting the (scope, operation) pair, which is the same pair that
   * hasFlutterImport later checks.
   */
  public override suspend fun finishFlutterImport(record: FlutterPickingImport): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfFlutterPickingImport.insert(_connection, record)
  }

  /**
   * Returns every item of the scope, ordered by checkedAt and then by id, both compared as text by
   * SQLite. An unknown scope yields an empty list, not null. performSuspending(db, true, false)
   * runs the read as read-only and outside an explicit transaction.
   */
  public override suspend fun items(scope: String): List<PickingItem> {
    val _sql: String = "SELECT * FROM warehouse_items WHERE scope = ? ORDER BY checkedAt, id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Columns are looked up by name because the query uses SELECT *. If the table lacks any of
        // these columns, getColumnIndexOrThrow throws before any row is read.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfPickedBy: Int = getColumnIndexOrThrow(_stmt, "pickedBy")
        val _columnIndexOfCollected: Int = getColumnIndexOrThrow(_stmt, "collected")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: MutableList<PickingItem> = mutableListOf()
        // step() returns true while a row is available, so the loop builds one PickingItem per
        // matching row and stops after the last one.
        while (_stmt.step()) {
          val _item: PickingItem
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpQuantity: Int
          // quantity comes back as a Long and is narrowed with toInt to match the entity's Int
          // field.
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpManager: String?
          if (_stmt.isNull(_columnIndexOfManager)) {
            _tmpManager = null
          } else {
            _tmpManager = _stmt.getText(_columnIndexOfManager)
          }
          val _tmpPickedBy: String?
          if (_stmt.isNull(_columnIndexOfPickedBy)) {
            _tmpPickedBy = null
          } else {
            _tmpPickedBy = _stmt.getText(_columnIndexOfPickedBy)
          }
          val _tmpCollected: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfCollected)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCollected).toInt()
          }
          // Maps the stored integer back to Boolean?: NULL stays null, 0 becomes false, and any
          // other value, for example 1, becomes true.
          _tmpCollected = _tmp?.let { it != 0 }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          // Arguments are passed by position, so their order must match the PickingItem
          // constructor's parameter order.
          _item = PickingItem(_tmpScope,_tmpId,_tmpStore,_tmpArticle,_tmpName,_tmpBarcode,_tmpSource,_tmpQuantity,_tmpCheckedAt,_tmpManager,_tmpPickedBy,_tmpCollected,_tmpVersion)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when getColumnIndexOrThrow or a
        // getter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one item by scope and id and returns null when nothing matches. Only the first row is
   * read, so any further matching rows would be ignored.
   */
  public override suspend fun item(scope: String, id: String): PickingItem? {
    val _sql: String = "SELECT * FROM warehouse_items WHERE scope = ? AND id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfPickedBy: Int = getColumnIndexOrThrow(_stmt, "pickedBy")
        val _columnIndexOfCollected: Int = getColumnIndexOrThrow(_stmt, "collected")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: PickingItem?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpManager: String?
          if (_stmt.isNull(_columnIndexOfManager)) {
            _tmpManager = null
          } else {
            _tmpManager = _stmt.getText(_columnIndexOfManager)
          }
          val _tmpPickedBy: String?
          if (_stmt.isNull(_columnIndexOfPickedBy)) {
            _tmpPickedBy = null
          } else {
            _tmpPickedBy = _stmt.getText(_columnIndexOfPickedBy)
          }
          val _tmpCollected: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfCollected)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCollected).toInt()
          }
          _tmpCollected = _tmp?.let { it != 0 }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          _result = PickingItem(_tmpScope,_tmpId,_tmpStore,_tmpArticle,_tmpName,_tmpBarcode,_tmpSource,_tmpQuantity,_tmpCheckedAt,_tmpManager,_tmpPickedBy,_tmpCollected,_tmpVersion)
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
   * Lists the scope's stores sorted by title as text. An unknown scope gives an empty list.
   */
  public override suspend fun stores(scope: String): List<PickingStore> {
    val _sql: String = "SELECT * FROM warehouse_stores WHERE scope = ? ORDER BY title"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<PickingStore> = mutableListOf()
        while (_stmt.step()) {
          val _item: PickingStore
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          _item = PickingStore(_tmpScope,_tmpCode,_tmpTitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the access row for a scope, or returns null when none is stored, so a missing row stays
   * distinct from a stored false.
   */
  public override suspend fun access(scope: String): PickingAccess? {
    val _sql: String = "SELECT * FROM warehouse_access WHERE scope = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfCanCollect: Int = getColumnIndexOrThrow(_stmt, "canCollect")
        val _result: PickingAccess?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpCanCollect: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanCollect).toInt()
          // canCollect is read without a null check: 0 gives false and any other value gives true.
          _tmpCanCollect = _tmp != 0
          _result = PickingAccess(_tmpScope,_tmpCanCollect)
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
   * Returns every pending request of the scope. The query has no ORDER BY, so the row order is
   * whatever SQLite produces and is not guaranteed.
   */
  public override suspend fun pending(scope: String): List<PickingPending> {
    val _sql: String = "SELECT * FROM warehouse_pending WHERE scope = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfDesired: Int = getColumnIndexOrThrow(_stmt, "desired")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "baseVersion")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfSubmitted: Int = getColumnIndexOrThrow(_stmt, "submitted")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfConflict: Int = getColumnIndexOrThrow(_stmt, "conflict")
        val _result: MutableList<PickingPending> = mutableListOf()
        while (_stmt.step()) {
          val _item: PickingPending
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpDesired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDesired).toInt()
          _tmpDesired = _tmp != 0
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpAttempt: String?
          if (_stmt.isNull(_columnIndexOfAttempt)) {
            _tmpAttempt = null
          } else {
            _tmpAttempt = _stmt.getText(_columnIndexOfAttempt)
          }
          val _tmpSubmitted: Boolean?
          val _tmpSubmittedValue: Int?
          if (_stmt.isNull(_columnIndexOfSubmitted)) {
            _tmpSubmittedValue = null
          } else {
            _tmpSubmittedValue = _stmt.getLong(_columnIndexOfSubmitted).toInt()
          }
          _tmpSubmitted = _tmpSubmittedValue?.let { it != 0 }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpConflict: Boolean
          val _tmpConflictValue: Int
          _tmpConflictValue = _stmt.getLong(_columnIndexOfConflict).toInt()
          _tmpConflict = _tmpConflictValue != 0
          _item = PickingPending(_tmpScope,_tmpRequestId,_tmpDesired,_tmpBaseVersion,_tmpAttempt,_tmpSubmitted,_tmpSubmittedVersion,_tmpConflict)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one pending request by scope and requestId and returns null when none matches. The id
   * parameter binds to the requestId column.
   */
  public override suspend fun pending(scope: String, id: String): PickingPending? {
    val _sql: String = "SELECT * FROM warehouse_pending WHERE scope = ? AND requestId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfDesired: Int = getColumnIndexOrThrow(_stmt, "desired")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "baseVersion")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfSubmitted: Int = getColumnIndexOrThrow(_stmt, "submitted")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfConflict: Int = getColumnIndexOrThrow(_stmt, "conflict")
        val _result: PickingPending?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpDesired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDesired).toInt()
          _tmpDesired = _tmp != 0
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpAttempt: String?
          if (_stmt.isNull(_columnIndexOfAttempt)) {
            _tmpAttempt = null
          } else {
            _tmpAttempt = _stmt.getText(_columnIndexOfAttempt)
          }
          val _tmpSubmitted: Boolean?
          val _tmpSubmittedValue: Int?
          if (_stmt.isNull(_columnIndexOfSubmitted)) {
            _tmpSubmittedValue = null
          } else {
            _tmpSubmittedValue = _stmt.getLong(_columnIndexOfSubmitted).toInt()
          }
          _tmpSubmitted = _tmpSubmittedValue?.let { it != 0 }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpConflict: Boolean
          val _tmpConflictValue: Int
          _tmpConflictValue = _stmt.getLong(_columnIndexOfConflict).toInt()
          _tmpConflict = _tmpConflictValue != 0
          _result = PickingPending(_tmpScope,_tmpRequestId,_tmpDesired,_tmpBaseVersion,_tmpAttempt,_tmpSubmitted,_tmpSubmittedVersion,_tmpConflict)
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
   * EXISTS yields one row with 0 or 1 in column 0. The result is therefore true only when
   * finishFlutterImport, or another insert, has stored this exact (scope, operation) pair.
   */
  public override suspend fun hasFlutterImport(scope: String, operation: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM flutter_picking_import WHERE scope = ? AND operation = ?)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // This fallback applies only when step() finds no row, which the EXISTS query does not
          // produce.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all items of the scope in one statement inside a write transaction. A scope with no
   * rows deletes nothing and raises no error, and stores, access and pending rows are left
   * untouched.
   */
  public override suspend fun clearItems(scope: String) {
    val _sql: String = "DELETE FROM warehouse_items WHERE scope = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // For a DELETE, one step() runs the whole statement, and there is no result row to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all stores of the scope in the same way. clearStores and putStores each run in their
   * own transaction, so a read made between the two calls sees no stores for the scope.
   */
  public override suspend fun clearStores(scope: String) {
    val _sql: String = "DELETE FROM warehouse_stores WHERE scope = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one pending request by scope and requestId. An id that is not present deletes nothing
   * and raises no error.
   */
  public override suspend fun removePending(scope: String, id: String) {
    val _sql: String = "DELETE FROM warehouse_pending WHERE scope = ? AND requestId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO relies on. The list is empty because every column maps to
   * String, Int, Long or Boolean, and those are converted inline in the adapters and readers.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
