/*
 * Stores and reads interim photo drafts in the SQLite table culinary_interim_photo through Room.
 * save flattens a CulinaryInterimPhoto and its embedded CulinaryDraft into 18 bound parameters of
 * an INSERT OR REPLACE. The three query methods run SELECT *, find each column by name, and
 * rebuild every row into a CulinaryInterimPhoto wrapping a new CulinaryDraft. Booleans are stored
 * as integers 0 and 1, and the draft status is stored as text through two private converters that
 * must stay exact mirrors of each other. Writes run in a transaction on a writable connection,
 * while reads run read-only without a transaction.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements CulinaryInterimDao on top of the RoomDatabase it is given. It holds no state besides
 * the database and an insert adapter that is built once in init.
 */
public class CulinaryInterimDao_Impl(
  __db: RoomDatabase,
) : CulinaryInterimDao {
  /**
   * The database that every method passes to performSuspending to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on each call to save, so the insert SQL and its bind logic live
   * in one place.
   */
  private val __insertAdapterOfCulinaryInterimPhoto: EntityInsertAdapter<CulinaryInterimPhoto>
  init {
    this.__db = __db
    // With OR REPLACE, a row whose primary key (scope, entry) already exists is overwritten
    // instead of failing. That lets save also act as an update, for example to store a row again
    // with settled set to true.
    this.__insertAdapterOfCulinaryInterimPhoto = object : EntityInsertAdapter<CulinaryInterimPhoto>() {
      // The column order here fixes the placeholder positions 1 to 18 that bind uses. Adding or
      // reordering a column means changing both this list and every index in bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_interim_photo` (`entry`,`settled`,`scope`,`day`,`store`,`product`,`slot`,`version`,`baseOperation`,`operation`,`capturedAt`,`stock`,`reset`,`state`,`photo`,`confirmedStock`,`localPhoto`,`summaryFloor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Position 1 holds entry and position 2 holds settled, both from the entity itself.
      // Positions 3 to 18 come from the embedded draft in the same order as the column list.
      protected override fun bind(statement: SQLiteStatement, entity: CulinaryInterimPhoto) {
        statement.bindText(1, entity.entry)
        // Writes true as 1 and false as 0. The readers treat any nonzero value as true, and the
        // queries filter unsettled rows with settled = 0.
        val _tmp: Int = if (entity.settled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpDraft: CulinaryDraft = entity.draft
        statement.bindText(3, _tmpDraft.scope)
        statement.bindText(4, _tmpDraft.day)
        statement.bindText(5, _tmpDraft.store)
        statement.bindText(6, _tmpDraft.product)
        statement.bindText(7, _tmpDraft.slot)
        statement.bindLong(8, _tmpDraft.version.toLong())
        // Nullable fields are bound as SQL NULL explicitly. This applies to baseOperation, stock,
        // localPhoto and summaryFloor, and the readers check isNull before reading these columns.
        val _tmpBaseOperation: String? = _tmpDraft.baseOperation
        if (_tmpBaseOperation == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBaseOperation)
        }
        statement.bindText(10, _tmpDraft.operation)
        // Bound unchanged as a Long. The single-scope pending query sorts by this value.
        statement.bindLong(11, _tmpDraft.capturedAt)
        val _tmpStock: String? = _tmpDraft.stock
        if (_tmpStock == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpStock)
        }
        val _tmp_1: Int = if (_tmpDraft.reset) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // The status is stored by its name. Reading back any text other than the seven known names
        // makes the whole query throw.
        statement.bindText(14, culinaryDraftStatusToString(_tmpDraft.state))
        // photo is always bound as non-null text. An empty or blank string is stored as it is.
        statement.bindText(15, _tmpDraft.photo)
        val _tmp_2: Int = if (_tmpDraft.confirmedStock) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmpLocalPhoto: String? = _tmpDraft.localPhoto
        if (_tmpLocalPhoto == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLocalPhoto)
        }
        // The nullable Int is widened to Long for binding, and the readers narrow it back with
        // toInt.
        val _tmpSummaryFloor: Int? = _tmpDraft.summaryFloor
        if (_tmpSummaryFloor == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpSummaryFloor.toLong())
        }
      }
    }
  }

  /**
   * Runs inside a write transaction (read-only false, transaction true). A row with the same scope
   * and entry is replaced.
   */
  public override suspend fun save(row: CulinaryInterimPhoto): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCulinaryInterimPhoto.insert(_connection, row)
  }

  /**
   * Returns every unsettled row for one scope. Rows are sorted by capturedAt, with entry as the
   * tie-breaker, so two rows captured at 100 with entries "a" and "b" come back as a, then b. If
   * no rows match, the result is an empty list.
   */
  public override suspend fun pending(scope: String): List<CulinaryInterimPhoto> {
    // settled = 0 matches the 0 that bind writes for false.
    val _sql: String = "SELECT * FROM culinary_interim_photo WHERE scope = ? AND settled = 0 ORDER BY capturedAt, entry"
    // Runs read-only and without a transaction, so the block only prepares, steps and closes one
    // statement.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has only one placeholder, so the scope goes at index 1.
        _stmt.bindText(_argIndex, scope)
        // Column positions are resolved by name once per query, not once per row. A missing column
        // throws before any row is read.
        val _columnIndexOfEntry: Int = getColumnIndexOrThrow(_stmt, "entry")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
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
        val _result: MutableList<CulinaryInterimPhoto> = mutableListOf()
        // Each step that returns true gives one row. When step returns false the loop ends, so
        // zero matches leave the list empty.
        while (_stmt.step()) {
          val _item: CulinaryInterimPhoto
          val _tmpEntry: String
          _tmpEntry = _stmt.getText(_columnIndexOfEntry)
          val _tmpSettled: Boolean
          val _tmp: Int
          // Any nonzero integer counts as true, not only 1.
          _tmp = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp != 0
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
          // version is written from an Int, so narrowing it back with toInt returns the same
          // value.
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReset).toInt()
          _tmpReset = _tmp_1 != 0
          val _tmpState: CulinaryDraftStatus
          // Unknown status text throws IllegalArgumentException, which stops the whole query and
          // returns no partial list.
          _tmpState = stringToCulinaryDraftStatus(_stmt.getText(_columnIndexOfState))
          val _tmpPhoto: String
          _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          val _tmpConfirmedStock: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
          _tmpConfirmedStock = _tmp_2 != 0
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
          // Arguments are passed by position. They must follow the declared parameter order of
          // CulinaryDraft and then CulinaryInterimPhoto (entry, draft, settled), or values would
          // silently land in the wrong fields.
          _item =
              CulinaryInterimPhoto(_tmpEntry,CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor),_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows the unsettled rows to one scope, day and store. If no rows match, the result is an
   * empty list.
   */
  public override suspend fun pending(
    scope: String,
    day: String,
    store: String,
  ): List<CulinaryInterimPhoto> {
    // This query has no ORDER BY, so SQLite does not guarantee the order of the rows, unlike the
    // single-scope overload.
    val _sql: String = "SELECT * FROM culinary_interim_photo WHERE scope = ? AND day = ? AND store = ? AND settled = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // The indexes follow the placeholder order in the SQL: scope is 1, day is 2 and store is
        // 3.
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        val _columnIndexOfEntry: Int = getColumnIndexOrThrow(_stmt, "entry")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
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
        val _result: MutableList<CulinaryInterimPhoto> = mutableListOf()
        while (_stmt.step()) {
          val _item: CulinaryInterimPhoto
          val _tmpEntry: String
          _tmpEntry = _stmt.getText(_columnIndexOfEntry)
          val _tmpSettled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReset).toInt()
          _tmpReset = _tmp_1 != 0
          val _tmpState: CulinaryDraftStatus
          _tmpState = stringToCulinaryDraftStatus(_stmt.getText(_columnIndexOfState))
          val _tmpPhoto: String
          _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          val _tmpConfirmedStock: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
          _tmpConfirmedStock = _tmp_2 != 0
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
          _item =
              CulinaryInterimPhoto(_tmpEntry,CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor),_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by its full primary key, so at most one row can match. The row is returned
   * whether or not it is settled.
   */
  public override suspend fun photo(scope: String, entry: String): CulinaryInterimPhoto? {
    val _sql: String = "SELECT * FROM culinary_interim_photo WHERE scope = ? AND entry = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // scope goes at index 1 and entry at index 2, matching the placeholder order.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, entry)
        val _columnIndexOfEntry: Int = getColumnIndexOrThrow(_stmt, "entry")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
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
        val _result: CulinaryInterimPhoto?
        if (_stmt.step()) {
          val _tmpEntry: String
          _tmpEntry = _stmt.getText(_columnIndexOfEntry)
          val _tmpSettled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReset).toInt()
          _tmpReset = _tmp_1 != 0
          val _tmpState: CulinaryDraftStatus
          _tmpState = stringToCulinaryDraftStatus(_stmt.getText(_columnIndexOfState))
          val _tmpPhoto: String
          _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          val _tmpConfirmedStock: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfConfirmedStock).toInt()
          _tmpConfirmedStock = _tmp_2 != 0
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
          // The mapping repeats the one in the pending methods field for field. A new column must
          // be added in all three places.
          _result =
              CulinaryInterimPhoto(_tmpEntry,CulinaryDraft(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpSlot,_tmpVersion,_tmpBaseOperation,_tmpOperation,_tmpCapturedAt,_tmpStock,_tmpReset,_tmpState,_tmpPhoto,_tmpConfirmedStock,_tmpLocalPhoto,_tmpSummaryFloor),_tmpSettled)
        } else {
          // A missing row gives null instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each status to its constant name. Because the when has no else branch, adding a constant
   * to CulinaryDraftStatus stops compilation here until the new constant is mapped.
   */
  private fun culinaryDraftStatusToString(_value: CulinaryDraftStatus): String {
    val _tmp: String = when (_value) {
      CulinaryDraftStatus.Local -> "Local"
      CulinaryDraftStatus.Pending -> "Pending"
      CulinaryDraftStatus.Conflict -> "Conflict"
      CulinaryDraftStatus.ConfirmStock -> "ConfirmStock"
      CulinaryDraftStatus.PhotoUnavailable -> "PhotoUnavailable"
      CulinaryDraftStatus.Retry -> "Retry"
      CulinaryDraftStatus.Revising -> "Revising"
    }
    return _tmp
  }

  /**
   * The reverse mapping matches exact, case-sensitive text. For example, "pending" in lower case
   * does not match and throws.
   */
  private fun stringToCulinaryDraftStatus(_value: String): CulinaryDraftStatus {
    val _tmp: CulinaryDraftStatus = when (_value) {
      "Local" -> CulinaryDraftStatus.Local
      "Pending" -> CulinaryDraftStatus.Pending
      "Conflict" -> CulinaryDraftStatus.Conflict
      "ConfirmStock" -> CulinaryDraftStatus.ConfirmStock
      "PhotoUnavailable" -> CulinaryDraftStatus.PhotoUnavailable
      "Retry" -> CulinaryDraftStatus.Retry
      "Revising" -> CulinaryDraftStatus.Revising
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }
    return _tmp
  }

  /**
   * getRequiredConverters returns an empty list because the status conversion is done by the
   * private functions above, not by a separate converter class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
