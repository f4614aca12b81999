/*
 * Stores and reads culinary drafts, posting checks, summary receipts and import markers in four
 * SQLite tables through a Room database. Four insert adapters turn each entity into a bound INSERT
 * statement, and the save methods hand an entity to its adapter inside a write transaction. The
 * query methods prepare SQL, bind text arguments, step through rows and rebuild entities column by
 * column. Drafts and posting checks share the same sixteen columns and the same row-to-object
 * mapping, and a posting check holds exactly one draft. The draft status enum is stored as its
 * constant name through two private converter functions, so both must list the same names.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Each public method runs its work through performSuspending on the RoomDatabase passed in, which
 * supplies the connection. The two booleans are read-only and in-transaction, so writes pass
 * false, true and reads pass true, false. The adapters below are built once per instance and
 * reused by every save call.
 */
@Suppress("ktlint", "warnings")
public class CulinaryDraftDao_Impl(
  private val __db: RoomDatabase,
) : CulinaryDraftDao {
  /**
   * Writes one marker row of scope and operation into flutter_culinary_draft_import. OR ABORT
   * means a row that breaks a constraint of the table, such as a duplicate key, stops the
   * statement and the insert call throws. The other three adapters replace the conflicting row
   * instead.
   */
  private val flutterImportAdapter: EntityInsertAdapter<FlutterCulinaryDraftImportRecord> = object
      : EntityInsertAdapter<FlutterCulinaryDraftImportRecord>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `flutter_culinary_draft_import` (`scope`,`operation`) VALUES (?,?)"

    // Bind positions are 1-based and follow the column list in createQuery: scope goes to the
    // first ? and operation to the second.
    protected override fun bind(statement: SQLiteStatement, entity: FlutterCulinaryDraftImportRecord) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.operation)
    }
  }

  /**
   * Writes a receipt with OR REPLACE. Inserting a row whose unique key already exists deletes the
   * old row and stores the new one instead of failing, so saving the same receipt twice leaves one
   * row.
   */
  private val summaryReceiptAdapter: EntityInsertAdapter<CulinarySummaryReceipt> = object :
      EntityInsertAdapter<CulinarySummaryReceipt>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_summary_receipt` (`scope`,`day`,`store`,`product`,`slot`,`floor`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CulinarySummaryReceipt) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.day)
      statement.bindText(3, entity.store)
      statement.bindText(4, entity.product)
      statement.bindText(5, entity.slot)
      // floor is widened to Long because SQLite binds integers as 64-bit. summaryReceipts narrows
      // it back with toInt, so any Int value round-trips unchanged.
      statement.bindLong(6, entity.floor.toLong())
    }
  }

  /**
   * Writes all sixteen draft columns with OR REPLACE. The column order here must stay in step with
   * the bind positions below and with the column list of postingAdapter, since both tables are
   * filled from the same CulinaryDraft fields.
   */
  private val draftAdapter: EntityInsertAdapter<CulinaryDraft> = object :
      EntityInsertAdapter<CulinaryDraft>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_draft` (`scope`,`day`,`store`,`product`,`slot`,`version`,`baseOperation`,`operation`,`capturedAt`,`stock`,`reset`,`state`,`photo`,`confirmedStock`,`localPhoto`,`summaryFloor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CulinaryDraft) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.day)
      statement.bindText(3, entity.store)
      statement.bindText(4, entity.product)
      statement.bindText(5, entity.slot)
      statement.bindLong(6, entity.version.toLong())
      // When a nullable field is absent it is bound with bindNull, so the column holds SQL NULL
      // rather than text. The readers test isNull before getText to turn that back into null.
      val _tmpBaseOperation: String? = entity.baseOperation
      if (_tmpBaseOperation == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpBaseOperation)
      }
      statement.bindText(8, entity.operation)
      // capturedAt is bound as a 64-bit integer without narrowing, and accountDrafts and list sort
      // on it numerically.
      statement.bindLong(9, entity.capturedAt)
      val _tmpStock: String? = entity.stock
      if (_tmpStock == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpStock)
      }
      // Booleans are stored as the integers 1 and 0. Readers treat any nonzero value as true, so
      // reset = true is written as 1 and read back as true.
      val _tmp: Int = if (entity.reset) 1 else 0
      statement.bindLong(11, _tmp.toLong())
      // The status is stored as the constant's name, for example Pending becomes the text Pending.
      // Reads map it back through __CulinaryDraftStatus_stringToEnum, so the two functions must
      // agree on every name.
      statement.bindText(12, __CulinaryDraftStatus_enumToString(entity.state))
      statement.bindText(13, entity.photo)
      val _tmp_1: Int = if (entity.confirmedStock) 1 else 0
      statement.bindLong(14, _tmp_1.toLong())
      val _tmpLocalPhoto: String? = entity.localPhoto
      if (_tmpLocalPhoto == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpLocalPhoto)
      }
      // summaryFloor is optional: null binds NULL at position 16, and a number is widened and
      // bound as a long.
      val _tmpSummaryFloor: Int? = entity.summaryFloor
      if (_tmpSummaryFloor == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpSummaryFloor.toLong())
      }
    }
  }

  /**
   * Stores a posting check in its own table, using the same sixteen columns as culinary_draft and
   * the same OR REPLACE behaviour as drafts.
   */
  private val postingAdapter: EntityInsertAdapter<CulinaryPostingCheck> = object :
      EntityInsertAdapter<CulinaryPostingCheck>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_posting_check` (`scope`,`day`,`store`,`product`,`slot`,`version`,`baseOperation`,`operation`,`capturedAt`,`stock`,`reset`,`state`,`photo`,`confirmedStock`,`localPhoto`,`summaryFloor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CulinaryPostingCheck) {
      // Every bound value comes from entity.draft. posting and accountPosts rebuild the check by
      // wrapping a draft read back from these same columns.
      val _root: CulinaryDraft = entity.draft
      statement.bindText(1, _root.scope)
      statement.bindText(2, _root.day)
      statement.bindText(3, _root.store)
      statement.bindText(4, _root.product)
      statement.bindText(5, _root.slot)
      statement.bindLong(6, _root.version.toLong())
      val _tmpBaseOperation: String? = _root.baseOperation
      if (_tmpBaseOperation == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpBaseOperation)
      }
      statement.bindText(8, _root.operation)
      statement.bindLong(9, _root.capturedAt)
      val _tmpStock: String? = _root.stock
      if (_tmpStock == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpStock)
      }
      val _tmp: Int = if (_root.reset) 1 else 0
      statement.bindLong(11, _tmp.toLong())
      statement.bindText(12, __CulinaryDraftStatus_enumToString(_root.state))
      statement.bindText(13, _root.photo)
      val _tmp_1: Int = if (_root.confirmedStock) 1 else 0
      statement.bindLong(14, _tmp_1.toLong())
      val _tmpLocalPhoto: String? = _root.localPhoto
      if (_tmpLocalPhoto == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpLocalPhoto)
      }
      val _tmpSummaryFloor: Int? = _root.summaryFloor
      if (_tmpSummaryFloor == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpSummaryFloor.toLong())
      }
    }
  }

  /**
   * Runs the OR ABORT insert inside a write transaction. If the insert throws, the transaction is
   * not committed and the exception reaches the caller. importedFromFlutter checks for the same
   * scope and operation pair.
   */
  public override suspend fun recordFlutterImport(record: FlutterCulinaryDraftImportRecord): Unit = performSuspending(__db, false, true) { _connection ->
    flutterImportAdapter.insert(_connection, record)
  }

  /**
   * Inserts or replaces one receipt in a write transaction. deleteSummaryReceipt removes it again
   * by its five text fields.
   */
  public override suspend fun saveSummaryReceipt(receipt: CulinarySummaryReceipt): Unit = performSuspending(__db, false, true) { _connection ->
    summaryReceiptAdapter.insert(_connection, receipt)
  }

  /**
   * Inserts or replaces a draft in a write transaction. The draft readers below return rows saved
   * here.
   */
  public override suspend fun save(draft: CulinaryDraft): Unit = performSuspending(__db, false, true) { _connection ->
    draftAdapter.insert(_connection, draft)
  }

  /**
   * Works like save but on culinary_posting_check. A draft and its posting check live in separate
   * tables, so saving one does not change the other.
   */
  public override suspend fun savePosting(post: CulinaryPostingCheck): Unit = performSuspending(__db, false, true) { _connection ->
    postingAdapter.insert(_connection, post)
  }

  /**
   * Returns whether a marker row with exactly this scope and operation exists. The query is
   * read-only, runs without a transaction, and the EXISTS subquery stops at the first match.
   */
  public override suspend fun importedFromFlutter(scope: String, operation: String): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM flutter_culinary_draft_import WHERE scope = ? AND operation = ?)"
    // The prepared statement is closed in the finally block, so it is released even when binding
    // or stepping throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, operation)
      val _result: Boolean
      // SELECT EXISTS yields one row holding 0 or 1, so the first step succeeds and the else
      // branch only covers a missing row. A value of 1 gives true.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists every draft of one scope, oldest capturedAt first. Ties are ordered by day, store,
   * product and slot, so two drafts both captured at 100 sort by day, then store, and so on,
   * giving the same order on every call.
   */
  public override suspend fun accountDrafts(scope: String): List<CulinaryDraft> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_draft WHERE scope = ? ORDER BY capturedAt, day, store, product, slot"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // Column positions are looked up by name once, before the loop, because SELECT * returns
      // columns in table order. getColumnIndexOrThrow throws if a named column is absent, so a
      // renamed column fails here rather than reading the wrong value.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      // When no row matches, this list stays empty and is returned as is; the method never returns
      // null.
      val _result: MutableList<CulinaryDraft> = mutableListOf()
      while (_stmt.step()) {
        val _item: CulinaryDraft
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        // version is read as a 64-bit integer and narrowed to Int, matching the toLong widening on
        // write.
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        // When reading reset, 0 gives false and any other integer gives true.
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        // The stored text must be one of the seven names the converter knows. Any other text
        // throws IllegalArgumentException and aborts the whole query, not just this row.
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        // Arguments are positional and follow the CulinaryDraft constructor order. Reordering the
        // constructor parameters means changing this call and the same call in every other reader.
        _item = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the drafts for one scope, day and store, ordered by capturedAt, then product and slot.
   * day and store are left out of the ORDER BY because the WHERE clause already fixes them.
   */
  public override suspend fun list(
    scope: String,
    day: String,
    store: String,
  ): List<CulinaryDraft> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_draft WHERE scope = ? AND day = ? AND store = ? ORDER BY capturedAt, product, slot"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Arguments bind in the order of the ? marks: scope at 1, day at 2, store at 3.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      val _result: MutableList<CulinaryDraft> = mutableListOf()
      // This per-row mapping is repeated in accountDrafts, dayDrafts, draft, posting and
      // accountPosts. A change to a column must be made in each copy.
      while (_stmt.step()) {
        val _item: CulinaryDraft
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        _item = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns all drafts of one scope and day across every store. There is no ORDER BY, so SQLite
   * decides the row order and callers must not rely on it.
   */
  public override suspend fun dayDrafts(scope: String, day: String): List<CulinaryDraft> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_draft WHERE scope = ? AND day = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      val _result: MutableList<CulinaryDraft> = mutableListOf()
      while (_stmt.step()) {
        val _item: CulinaryDraft
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        _item = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the receipts of one scope and day, with no ORDER BY, reading the six receipt columns.
   * An empty match gives an empty list.
   */
  public override suspend fun summaryReceipts(scope: String, day: String): List<CulinarySummaryReceipt> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_summary_receipt WHERE scope = ? AND day = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfFloor: Int = getColumnIndexOrThrow(_stmt, "floor")
      val _result: MutableList<CulinarySummaryReceipt> = mutableListOf()
      while (_stmt.step()) {
        val _item: CulinarySummaryReceipt
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpFloor: Int
        // floor is narrowed back to Int, mirroring the toLong widening in summaryReceiptAdapter.
        _tmpFloor = _stmt.getLong(_columnIndexOfFloor).toInt()
        _item = CulinarySummaryReceipt(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpFloor)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up the draft keyed by scope, day, store, product and slot. It returns null when no row
   * matches. If several rows matched, only the first one stepped would be returned, because step
   * is called once.
   */
  public override suspend fun draft(
    scope: String,
    day: String,
    store: String,
    product: String,
    slot: String,
  ): CulinaryDraft? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_draft WHERE scope = ? AND day = ? AND store = ? AND product = ? AND slot = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The five arguments bind in the order of the ? marks: scope at 1, day at 2, store at 3,
      // product at 4, slot at 5.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      _argIndex = 4
      _stmt.bindText(_argIndex, product)
      _argIndex = 5
      _stmt.bindText(_argIndex, slot)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      val _result: CulinaryDraft?
      if (_stmt.step()) {
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        _result = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Performs the same five-key lookup as draft, but in culinary_posting_check. The row is rebuilt
   * as a CulinaryDraft and wrapped in a CulinaryPostingCheck, or null is returned if nothing
   * matches.
   */
  public override suspend fun posting(
    scope: String,
    day: String,
    store: String,
    product: String,
    slot: String,
  ): CulinaryPostingCheck? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_posting_check WHERE scope = ? AND day = ? AND store = ? AND product = ? AND slot = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      _argIndex = 4
      _stmt.bindText(_argIndex, product)
      _argIndex = 5
      _stmt.bindText(_argIndex, slot)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      val _result: CulinaryPostingCheck?
      if (_stmt.step()) {
        val _entity: CulinaryPostingCheck
        val _tmpDraft: CulinaryDraft
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        _tmpDraft = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
        // The check is built from the draft alone, mirroring postingAdapter, which writes only the
        // wrapped draft.
        _entity = CulinaryPostingCheck(_tmpDraft)
        _result = _entity
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every posting check of one scope, with no ORDER BY, each wrapped around a draft
   * rebuilt from its row. No match gives an empty list.
   */
  public override suspend fun accountPosts(scope: String): List<CulinaryPostingCheck> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM culinary_posting_check WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfBaseOperation: Int = getColumnIndexOrThrow(_stmt, "baseOperation")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
      val _columnIndexOfReset: Int = getColumnIndexOrThrow(_stmt, "reset")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
      val _columnIndexOfConfirmedStock: Int = getColumnIndexOrThrow(_stmt, "confirmedStock")
      val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
      val _columnIndexOfSummaryFloor: Int = getColumnIndexOrThrow(_stmt, "summaryFloor")
      val _result: MutableList<CulinaryPostingCheck> = mutableListOf()
      while (_stmt.step()) {
        val _item: CulinaryPostingCheck
        val _tmpDraft: CulinaryDraft
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpDay: String
        _tmpDay = _stmt.getText(_columnIndexOfDay)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpProduct: String
        _tmpProduct = _stmt.getText(_columnIndexOfProduct)
        val _tmpSlot: String
        _tmpSlot = _stmt.getText(_columnIndexOfSlot)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpBaseOperation: String?
        if (_stmt.isNull(_columnIndexOfBaseOperation)) {
          _tmpBaseOperation = null
        } else {
          _tmpBaseOperation = _stmt.getText(_columnIndexOfBaseOperation)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpCapturedAt: Long
        _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
        val _tmpStock: String?
        if (_stmt.isNull(_columnIndexOfStock)) {
          _tmpStock = null
        } else {
          _tmpStock = _stmt.getText(_columnIndexOfStock)
        }
        val _tmpReset: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfReset).toInt()
        _tmpReset = _tmp != 0
        val _tmpState: CulinaryDraftStatus
        _tmpState = __CulinaryDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfState))
        val _tmpPhoto: String
        _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
        val _tmpConfirmedStock: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
        _tmpConfirmedStock = _tmp_1 != 0
        val _tmpLocalPhoto: String?
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
          _tmpLocalPhoto = null
        } else {
          _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
        }
        val _tmpSummaryFloor: Int?
        if (_stmt.isNull(_columnIndexOfSummaryFloor)) {
          _tmpSummaryFloor = null
        } else {
          _tmpSummaryFloor = _stmt.getLong(_columnIndexOfSummaryFloor).toInt()
        }
        _tmpDraft = CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor)
        _item = CulinaryPostingCheck(_tmpDraft)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports whether any draft or posting check of this scope has localPhoto equal to photo. UNION
   * ALL joins both tables inside EXISTS, so a match in either table gives true. Only localPhoto is
   * compared, not the photo column, and rows with NULL localPhoto never match because NULL = ? is
   * not true.
   */
  public override suspend fun usesPhoto(scope: String, photo: String): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM culinary_draft WHERE scope = ? AND localPhoto = ? UNION ALL SELECT 1 FROM culinary_posting_check WHERE scope = ? AND localPhoto = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The four ? marks take scope, photo, scope, photo in that order. The first pair filters
      // culinary_draft and the second filters culinary_posting_check.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, photo)
      _argIndex = 3
      _stmt.bindText(_argIndex, scope)
      _argIndex = 4
      _stmt.bindText(_argIndex, photo)
      val _result: Boolean
      // As in importedFromFlutter, EXISTS yields one row of 0 or 1, and 1 becomes true.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the receipt with these five keys in a write transaction. If none matches, nothing
   * changes and no error is raised.
   */
  public override suspend fun deleteSummaryReceipt(
    scope: String,
    day: String,
    store: String,
    product: String,
    slot: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_summary_receipt WHERE scope = ? AND day = ? AND store = ? AND product = ? AND slot = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      _argIndex = 4
      _stmt.bindText(_argIndex, product)
      _argIndex = 5
      _stmt.bindText(_argIndex, slot)
      // A DELETE yields no rows, so a single step runs it to completion, and its boolean result is
      // ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every receipt of the scope, for all days, in one write transaction.
   */
  public override suspend fun clearSummaryReceipts(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_summary_receipt WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes receipts of the scope whose day is less than oldest; a receipt whose day equals oldest
   * is kept. Both values are text, so SQLite compares them character by character. With
   * equal-length zero-padded values 09 sorts before 10, but 9 would sort after 10, so day and
   * oldest need the same fixed-width format.
   */
  public override suspend fun pruneSummaryReceipts(scope: String, oldest: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_summary_receipt WHERE scope = ? AND day < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, oldest)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the drafts of one scope, day and store whose operation equals the argument. product
   * and slot are not part of the match, so every draft in that store and day with this operation
   * is removed, whether that is several rows or none.
   */
  public override suspend fun discard(
    scope: String,
    day: String,
    store: String,
    operation: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_draft WHERE scope = ? AND day = ? AND store = ? AND operation = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      _argIndex = 4
      _stmt.bindText(_argIndex, operation)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Performs the same operation-based delete as discard, but on culinary_posting_check. Rows in
   * culinary_draft are not touched.
   */
  public override suspend fun discardPosting(
    scope: String,
    day: String,
    store: String,
    operation: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_posting_check WHERE scope = ? AND day = ? AND store = ? AND operation = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _argIndex = 3
      _stmt.bindText(_argIndex, store)
      _argIndex = 4
      _stmt.bindText(_argIndex, operation)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each status to its constant name for storage. The when has no else branch, so adding a
   * constant to CulinaryDraftStatus stops this from compiling until a branch is added. The reverse
   * mapping must get the same text, or reads of that status will throw.
   */
  private fun __CulinaryDraftStatus_enumToString(_value: CulinaryDraftStatus): String = when (_value) {
    CulinaryDraftStatus.Local -> "Local"
    CulinaryDraftStatus.Pending -> "Pending"
    CulinaryDraftStatus.Conflict -> "Conflict"
    CulinaryDraftStatus.ConfirmStock -> "ConfirmStock"
    CulinaryDraftStatus.PhotoUnavailable -> "PhotoUnavailable"
    CulinaryDraftStatus.Retry -> "Retry"
    CulinaryDraftStatus.Revising -> "Revising"
  }

  /**
   * Turns stored text back into a status. Matching is exact and case-sensitive, so lowercase
   * pending falls to the else branch and throws IllegalArgumentException with the value in the
   * message.
   */
  private fun __CulinaryDraftStatus_stringToEnum(_value: String): CulinaryDraftStatus = when (_value) {
    "Local" -> CulinaryDraftStatus.Local
    "Pending" -> CulinaryDraftStatus.Pending
    "Conflict" -> CulinaryDraftStatus.Conflict
    "ConfirmStock" -> CulinaryDraftStatus.ConfirmStock
    "PhotoUnavailable" -> CulinaryDraftStatus.PhotoUnavailable
    "Retry" -> CulinaryDraftStatus.Retry
    "Revising" -> CulinaryDraftStatus.Revising
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * getRequiredConverters returns an empty list, so no type converter has to be supplied for this
   * DAO. The status enum is handled by the two private functions above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
