/*
 * Keeps offline no-sales drafts, per-scope edit-access flags and receipt markers in three SQLite
 * tables, and reads them back as entity objects. Writes go through three insert adapters built
 * once in init; each adapter binds an entity's fields to numbered SQL parameters in the order of
 * its column list. Reads prepare a statement, bind their arguments, look up result columns by
 * name, then step through the rows, building one entity per row. Every call runs through
 * performSuspending on the shared RoomDatabase, with reads on a read-only connection and writes
 * inside a transaction, and every prepared statement is closed in a finally block. Every query and
 * every insert binds the scope string as parameter 1, so rows are always partitioned by scope.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements NoSalesDraftDao on top of a RoomDatabase. Its only state is the database handle and
 * the three insert adapters, all assigned once in init and never reassigned, so no method depends
 * on an earlier call having run.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "SUBTYPE_BETWEEN_ON_CHECKS", "UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION", "UNNECESSARY_SAFE_CALL")
internal class NoSalesDraftDao_Impl(
  __db: RoomDatabase,
) : NoSalesDraftDao {
  /**
   * Database handle passed to every performSuspending call, which supplies the connection each
   * query or insert runs on.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for the receipts table. Its OR IGNORE clause skips a row that would break a
   * primary-key or unique constraint instead of raising an error, so recording the same receipt
   * twice keeps the first row and does not throw.
   */
  private val __insertAdapterOfNoSalesFlutterReceipt: EntityInsertAdapter<NoSalesFlutterReceipt>

  /**
   * Insert adapter for the access table. OR REPLACE removes a conflicting row and inserts the new
   * one, so the latest write for a key wins in full.
   */
  private val __insertAdapterOfNoSalesEditAccess: EntityInsertAdapter<NoSalesEditAccess>

  /**
   * Insert adapter for the drafts table. It binds all 21 columns and, through OR REPLACE,
   * overwrites any row that collides on a unique key.
   */
  private val __insertAdapterOfNoSalesDraft: EntityInsertAdapter<NoSalesDraft>
  init {
    // The constructor parameter has the same name as the field, so the qualified this is what
    // stores it in the field.
    this.__db = __db
    // Each adapter pairs a fixed INSERT statement with a bind method; the library prepares the
    // statement, calls bind for the entity and executes it on the given connection.
    this.__insertAdapterOfNoSalesFlutterReceipt = object : EntityInsertAdapter<NoSalesFlutterReceipt>() {
      // The column list fixes the parameter positions used by bind below: scope is 1 and operation
      // is 2.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `no_sales_flutter_receipts` (`scope`,`operation`) VALUES (?,?)"

      // Both receipt fields are bound as text with no null check, so both must be non-null
      // strings.
      protected override fun bind(statement: SQLiteStatement, entity: NoSalesFlutterReceipt) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.operation)
      }
    }
    this.__insertAdapterOfNoSalesEditAccess = object : EntityInsertAdapter<NoSalesEditAccess>() {
      // Three columns, three placeholders; bind must fill positions 1 to 3 in this order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `no_sales_edit_access` (`scope`,`allowed`,`showReportButtons`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NoSalesEditAccess) {
        statement.bindText(1, entity.scope)
        // SQLite has no boolean type, so the flag is stored as INTEGER 1 or 0. access() maps any
        // nonzero value back to true, so true written here reads back as true.
        val _tmp: Int = if (entity.allowed) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // Same encoding for the second flag: false is stored as 0 and reads back as false.
        val _tmp_1: Int = if (entity.showReportButtons) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfNoSalesDraft = object : EntityInsertAdapter<NoSalesDraft>() {
      // The 21 placeholders match the 21 listed columns one to one. Adding or removing a column
      // means changing the column list, the placeholder count and every bind index below together.
      // Readers look columns up by name, so they do not depend on this order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `no_sales_drafts` (`scope`,`recordId`,`store`,`product`,`operation`,`baseline`,`showcase`,`priceTag`,`availability`,`quantity`,`checkedAt`,`state`,`flutterImport`,`resetFromVersion`,`submittedVersion`,`localPhoto`,`uploadedPhoto`,`exclusionEdit`,`printFormat`,`printQuantity`,`removePhoto`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 6 are non-null strings bound directly; from position 9 on, most fields are
      // nullable and get an explicit NULL branch.
      protected override fun bind(statement: SQLiteStatement, entity: NoSalesDraft) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.store)
        statement.bindText(4, entity.product)
        statement.bindText(5, entity.operation)
        statement.bindText(6, entity.baseline)
        // showcase and priceTag are non-null Int fields, widened to Long because integers are
        // bound as 64-bit values; 3 is stored as 3.
        statement.bindLong(7, entity.showcase.toLong())
        statement.bindLong(8, entity.priceTag.toLong())
        // Each nullable field is copied into a local first, so the null check and the bind use the
        // same value and the smart cast to non-null applies. A null is stored as SQL NULL, not as
        // 0.
        val _tmpAvailability: Int? = entity.availability
        if (_tmpAvailability == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAvailability.toLong())
        }
        // quantity is already a Long?, so a non-null value binds without the widening that
        // availability needs.
        val _tmpQuantity: Long? = entity.quantity
        if (_tmpQuantity == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpQuantity)
        }
        // checkedAt and state are non-null strings. pendingStores filters on the exact text stored
        // in state.
        statement.bindText(11, entity.checkedAt)
        statement.bindText(12, entity.state)
        // Whether flutterImport is NULL decides two queries: flutterDrafts returns only rows where
        // it is set, and checkedDraftIdsOutsideStore returns only rows where it is NULL.
        val _tmpFlutterImport: String? = entity.flutterImport
        if (_tmpFlutterImport == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFlutterImport)
        }
        // resetFromVersion must also be NULL for a row to appear in checkedDraftIdsOutsideStore.
        val _tmpResetFromVersion: Long? = entity.resetFromVersion
        if (_tmpResetFromVersion == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpResetFromVersion)
        }
        // submittedVersion is stored as NULL or as a 64-bit integer; no query in this class
        // filters on it.
        val _tmpSubmittedVersion: Long? = entity.submittedVersion
        if (_tmpSubmittedVersion == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpSubmittedVersion)
        }
        // The two photo references are independent nullable texts, so either, both or neither can
        // be stored.
        val _tmpLocalPhoto: String? = entity.localPhoto
        if (_tmpLocalPhoto == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLocalPhoto)
        }
        val _tmpUploadedPhoto: String? = entity.uploadedPhoto
        if (_tmpUploadedPhoto == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpUploadedPhoto)
        }
        // exclusionEdit and printFormat are stored as text or NULL, exactly as given.
        val _tmpExclusionEdit: String? = entity.exclusionEdit
        if (_tmpExclusionEdit == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpExclusionEdit)
        }
        val _tmpPrintFormat: String? = entity.printFormat
        if (_tmpPrintFormat == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpPrintFormat)
        }
        // printQuantity is an Int? widened to Long when present; a null stays SQL NULL rather than
        // 0.
        val _tmpPrintQuantity: Int? = entity.printQuantity
        if (_tmpPrintQuantity == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpPrintQuantity.toLong())
        }
        // removePhoto uses the same 1/0 encoding as the access flags, and readers turn any nonzero
        // value back into true.
        val _tmp: Int = if (entity.removePhoto) 1 else 0
        statement.bindLong(21, _tmp.toLong())
      }
    }
  }

  /**
   * Inserts or replaces one draft inside a write transaction (not read-only, in transaction).
   * Because of OR REPLACE, a draft whose key matches an existing row overwrites every column, so a
   * null field in the new draft clears the stored value.
   */
  public override suspend fun write(draft: NoSalesDraft): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoSalesDraft.insert(_connection, draft)
  }

  /**
   * Returns every draft whose scope and store both equal the arguments. With no match the list is
   * empty, and the row order is not fixed because the query has no ORDER BY.
   */
  public override suspend fun drafts(scope: String, store: String): List<NoSalesDraft> {
    val _sql: String = "SELECT * FROM no_sales_drafts WHERE scope = ? AND store = ?"
    // Runs on a read-only connection without a transaction. The last expression of the block
    // becomes the method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement on every path, including when a column lookup or a
      // read throws.
      try {
        // Parameter positions are 1-based and follow the order of the question marks: scope first,
        // store second.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        // getColumnIndexOrThrow throws if the result set has no column with this name, so a table
        // lacking any of the 21 columns fails here before any row is read. Resolving every index
        // once, outside the loop, spares a name lookup on each row.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfBaseline: Int = getColumnIndexOrThrow(_stmt, "baseline")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFlutterImport: Int = getColumnIndexOrThrow(_stmt, "flutterImport")
        val _columnIndexOfResetFromVersion: Int = getColumnIndexOrThrow(_stmt, "resetFromVersion")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
        val _columnIndexOfUploadedPhoto: Int = getColumnIndexOrThrow(_stmt, "uploadedPhoto")
        val _columnIndexOfExclusionEdit: Int = getColumnIndexOrThrow(_stmt, "exclusionEdit")
        val _columnIndexOfPrintFormat: Int = getColumnIndexOrThrow(_stmt, "printFormat")
        val _columnIndexOfPrintQuantity: Int = getColumnIndexOrThrow(_stmt, "printQuantity")
        val _columnIndexOfRemovePhoto: Int = getColumnIndexOrThrow(_stmt, "removePhoto")
        // Rows are collected into a mutable list that is returned as the List result.
        val _result: MutableList<NoSalesDraft> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so a query with no
        // matches never enters the loop and returns an empty list.
        while (_stmt.step()) {
          val _item: NoSalesDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpBaseline: String
          _tmpBaseline = _stmt.getText(_columnIndexOfBaseline)
          val _tmpShowcase: Int
          // Integer columns are read as Long and narrowed with toInt(), which keeps only the low
          // 32 bits: a stored 4294967297 would come back as 1.
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          // The NULL check must come first because getLong returns a plain Long and cannot report
          // NULL, while the field needs null to be preserved.
          val _tmpAvailability: Int?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
          }
          // quantity keeps the full 64-bit value, so unlike the Int fields it is never narrowed.
          val _tmpQuantity: Long?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
          }
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFlutterImport: String?
          if (_stmt.isNull(_columnIndexOfFlutterImport)) {
            _tmpFlutterImport = null
          } else {
            _tmpFlutterImport = _stmt.getText(_columnIndexOfFlutterImport)
          }
          val _tmpResetFromVersion: Long?
          if (_stmt.isNull(_columnIndexOfResetFromVersion)) {
            _tmpResetFromVersion = null
          } else {
            _tmpResetFromVersion = _stmt.getLong(_columnIndexOfResetFromVersion)
          }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpLocalPhoto: String?
          if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
            _tmpLocalPhoto = null
          } else {
            _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
          }
          val _tmpUploadedPhoto: String?
          if (_stmt.isNull(_columnIndexOfUploadedPhoto)) {
            _tmpUploadedPhoto = null
          } else {
            _tmpUploadedPhoto = _stmt.getText(_columnIndexOfUploadedPhoto)
          }
          val _tmpExclusionEdit: String?
          if (_stmt.isNull(_columnIndexOfExclusionEdit)) {
            _tmpExclusionEdit = null
          } else {
            _tmpExclusionEdit = _stmt.getText(_columnIndexOfExclusionEdit)
          }
          val _tmpPrintFormat: String?
          if (_stmt.isNull(_columnIndexOfPrintFormat)) {
            _tmpPrintFormat = null
          } else {
            _tmpPrintFormat = _stmt.getText(_columnIndexOfPrintFormat)
          }
          val _tmpPrintQuantity: Int?
          if (_stmt.isNull(_columnIndexOfPrintQuantity)) {
            _tmpPrintQuantity = null
          } else {
            _tmpPrintQuantity = _stmt.getLong(_columnIndexOfPrintQuantity).toInt()
          }
          // removePhoto is stored as an integer, and any nonzero value becomes true: 1 gives true
          // and 0 gives false.
          val _tmpRemovePhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemovePhoto).toInt()
          _tmpRemovePhoto = _tmp != 0
          // Arguments are passed by position and must follow NoSalesDraft's constructor order,
          // which is also the order of the insert adapter's column list.
          _item =
              NoSalesDraft(_tmpScope,_tmpRecordId,_tmpStore,_tmpProduct,_tmpOperation,_tmpBaseline,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpQuantity,_tmpCheckedAt,_tmpState,_tmpFlutterImport,_tmpResetFromVersion,_tmpSubmittedVersion,_tmpLocalPhoto,_tmpUploadedPhoto,_tmpExclusionEdit,_tmpPrintFormat,_tmpPrintQuantity,_tmpRemovePhoto)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing releases the prepared statement. This runs even after the value of the try block
        // has been computed.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the drafts in one scope whose store is any of the given names. The SQL is built on
   * each call because the number of placeholders depends on stores.size.
   */
  public override suspend fun draftsForStores(scope: String, stores: List<String>): List<NoSalesDraft> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The text is built in three parts: the fixed prefix, one placeholder per store, then the
    // closing parenthesis.
    _stringBuilder.append("SELECT * FROM no_sales_drafts WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    // Writes stores.size comma-separated question marks; 3 stores give "store IN (?,?,?)". With an
    // empty list the clause becomes IN (), which SQLite accepts and which matches no row, so the
    // result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL is already complete here; the block only prepares the statement, binds the values
    // and maps the rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Store values fill positions 2 onward, after scope at 1: stores ["a","b"] bind to 2 and
        // 3. A store named twice gets two placeholders, but IN only tests membership, so matching
        // rows are still returned once.
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The column lookup and row mapping below repeat those in drafts, so a schema change must
        // be made in both places.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfBaseline: Int = getColumnIndexOrThrow(_stmt, "baseline")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFlutterImport: Int = getColumnIndexOrThrow(_stmt, "flutterImport")
        val _columnIndexOfResetFromVersion: Int = getColumnIndexOrThrow(_stmt, "resetFromVersion")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
        val _columnIndexOfUploadedPhoto: Int = getColumnIndexOrThrow(_stmt, "uploadedPhoto")
        val _columnIndexOfExclusionEdit: Int = getColumnIndexOrThrow(_stmt, "exclusionEdit")
        val _columnIndexOfPrintFormat: Int = getColumnIndexOrThrow(_stmt, "printFormat")
        val _columnIndexOfPrintQuantity: Int = getColumnIndexOrThrow(_stmt, "printQuantity")
        val _columnIndexOfRemovePhoto: Int = getColumnIndexOrThrow(_stmt, "removePhoto")
        val _result: MutableList<NoSalesDraft> = mutableListOf()
        // Each matching row becomes one NoSalesDraft, with the same null checks and narrowing as
        // in drafts.
        while (_stmt.step()) {
          val _item_1: NoSalesDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpBaseline: String
          _tmpBaseline = _stmt.getText(_columnIndexOfBaseline)
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Int?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
          }
          val _tmpQuantity: Long?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
          }
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFlutterImport: String?
          if (_stmt.isNull(_columnIndexOfFlutterImport)) {
            _tmpFlutterImport = null
          } else {
            _tmpFlutterImport = _stmt.getText(_columnIndexOfFlutterImport)
          }
          val _tmpResetFromVersion: Long?
          if (_stmt.isNull(_columnIndexOfResetFromVersion)) {
            _tmpResetFromVersion = null
          } else {
            _tmpResetFromVersion = _stmt.getLong(_columnIndexOfResetFromVersion)
          }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpLocalPhoto: String?
          if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
            _tmpLocalPhoto = null
          } else {
            _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
          }
          val _tmpUploadedPhoto: String?
          if (_stmt.isNull(_columnIndexOfUploadedPhoto)) {
            _tmpUploadedPhoto = null
          } else {
            _tmpUploadedPhoto = _stmt.getText(_columnIndexOfUploadedPhoto)
          }
          val _tmpExclusionEdit: String?
          if (_stmt.isNull(_columnIndexOfExclusionEdit)) {
            _tmpExclusionEdit = null
          } else {
            _tmpExclusionEdit = _stmt.getText(_columnIndexOfExclusionEdit)
          }
          val _tmpPrintFormat: String?
          if (_stmt.isNull(_columnIndexOfPrintFormat)) {
            _tmpPrintFormat = null
          } else {
            _tmpPrintFormat = _stmt.getText(_columnIndexOfPrintFormat)
          }
          val _tmpPrintQuantity: Int?
          if (_stmt.isNull(_columnIndexOfPrintQuantity)) {
            _tmpPrintQuantity = null
          } else {
            _tmpPrintQuantity = _stmt.getLong(_columnIndexOfPrintQuantity).toInt()
          }
          val _tmpRemovePhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemovePhoto).toInt()
          _tmpRemovePhoto = _tmp != 0
          _item_1 =
              NoSalesDraft(_tmpScope,_tmpRecordId,_tmpStore,_tmpProduct,_tmpOperation,_tmpBaseline,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpQuantity,_tmpCheckedAt,_tmpState,_tmpFlutterImport,_tmpResetFromVersion,_tmpSubmittedVersion,_tmpLocalPhoto,_tmpUploadedPhoto,_tmpExclusionEdit,_tmpPrintFormat,_tmpPrintQuantity,_tmpRemovePhoto)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the distinct store names that have at least one draft in the scope whose state equals
   * one of the three literals, ordered by store. The result is empty when no draft qualifies.
   */
  public override suspend fun pendingStores(scope: String): List<String> {
    // The states are literals in the SQL, so only scope is bound. A state counts only if its
    // stored text equals one of these literals.
    val _sql: String = "SELECT DISTINCT store FROM no_sales_drafts WHERE scope = ? AND state IN ('Pending', 'Imported', 'Failed') ORDER BY store"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is scope, at position 1.
        _stmt.bindText(_argIndex, scope)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so it sits at index 0 of the result row. DISTINCT means
          // each store appears once however many drafts it has.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the recordIds of drafts in the scope that belong to any store other than the given one
   * and have neither flutterImport nor resetFromVersion set. The result is empty when none
   * qualify.
   */
  public override suspend fun checkedDraftIdsOutsideStore(scope: String, store: String): List<String> {
    // IS NULL is needed because comparing with = NULL never matches in SQL. Rows whose
    // flutterImport or resetFromVersion holds a value are left out.
    val _sql: String = "SELECT recordId FROM no_sales_drafts WHERE scope = ? AND store != ? AND flutterImport IS NULL AND resetFromVersion IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // The store bound at position 2 is the one being excluded, through the != comparison.
        _stmt.bindText(_argIndex, store)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // recordId is the only selected column, so it is read from index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one draft by scope and recordId, returning null when no row matches.
   */
  public override suspend fun draft(scope: String, id: String): NoSalesDraft? {
    // The query has no LIMIT, but the method reads at most one row.
    val _sql: String = "SELECT * FROM no_sales_drafts WHERE scope = ? AND recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfBaseline: Int = getColumnIndexOrThrow(_stmt, "baseline")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFlutterImport: Int = getColumnIndexOrThrow(_stmt, "flutterImport")
        val _columnIndexOfResetFromVersion: Int = getColumnIndexOrThrow(_stmt, "resetFromVersion")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
        val _columnIndexOfUploadedPhoto: Int = getColumnIndexOrThrow(_stmt, "uploadedPhoto")
        val _columnIndexOfExclusionEdit: Int = getColumnIndexOrThrow(_stmt, "exclusionEdit")
        val _columnIndexOfPrintFormat: Int = getColumnIndexOrThrow(_stmt, "printFormat")
        val _columnIndexOfPrintQuantity: Int = getColumnIndexOrThrow(_stmt, "printQuantity")
        val _columnIndexOfRemovePhoto: Int = getColumnIndexOrThrow(_stmt, "removePhoto")
        // step() is called once, so only the first matching row is mapped. Any further matches are
        // ignored, and no match gives null.
        val _result: NoSalesDraft?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpBaseline: String
          _tmpBaseline = _stmt.getText(_columnIndexOfBaseline)
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Int?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
          }
          val _tmpQuantity: Long?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
          }
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFlutterImport: String?
          if (_stmt.isNull(_columnIndexOfFlutterImport)) {
            _tmpFlutterImport = null
          } else {
            _tmpFlutterImport = _stmt.getText(_columnIndexOfFlutterImport)
          }
          val _tmpResetFromVersion: Long?
          if (_stmt.isNull(_columnIndexOfResetFromVersion)) {
            _tmpResetFromVersion = null
          } else {
            _tmpResetFromVersion = _stmt.getLong(_columnIndexOfResetFromVersion)
          }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpLocalPhoto: String?
          if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
            _tmpLocalPhoto = null
          } else {
            _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
          }
          val _tmpUploadedPhoto: String?
          if (_stmt.isNull(_columnIndexOfUploadedPhoto)) {
            _tmpUploadedPhoto = null
          } else {
            _tmpUploadedPhoto = _stmt.getText(_columnIndexOfUploadedPhoto)
          }
          val _tmpExclusionEdit: String?
          if (_stmt.isNull(_columnIndexOfExclusionEdit)) {
            _tmpExclusionEdit = null
          } else {
            _tmpExclusionEdit = _stmt.getText(_columnIndexOfExclusionEdit)
          }
          val _tmpPrintFormat: String?
          if (_stmt.isNull(_columnIndexOfPrintFormat)) {
            _tmpPrintFormat = null
          } else {
            _tmpPrintFormat = _stmt.getText(_columnIndexOfPrintFormat)
          }
          val _tmpPrintQuantity: Int?
          if (_stmt.isNull(_columnIndexOfPrintQuantity)) {
            _tmpPrintQuantity = null
          } else {
            _tmpPrintQuantity = _stmt.getLong(_columnIndexOfPrintQuantity).toInt()
          }
          val _tmpRemovePhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemovePhoto).toInt()
          _tmpRemovePhoto = _tmp != 0
          _result =
              NoSalesDraft(_tmpScope,_tmpRecordId,_tmpStore,_tmpProduct,_tmpOperation,_tmpBaseline,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpQuantity,_tmpCheckedAt,_tmpState,_tmpFlutterImport,_tmpResetFromVersion,_tmpSubmittedVersion,_tmpLocalPhoto,_tmpUploadedPhoto,_tmpExclusionEdit,_tmpPrintFormat,_tmpPrintQuantity,_tmpRemovePhoto)
        } else {
          // No row matched, so the caller gets null instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every draft in the scope whose flutterImport is set, regardless of store or state.
   */
  public override suspend fun flutterDrafts(scope: String): List<NoSalesDraft> {
    // The IS NOT NULL test also matches an empty string, because only SQL NULL is excluded.
    val _sql: String = "SELECT * FROM no_sales_drafts WHERE scope = ? AND flutterImport IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfBaseline: Int = getColumnIndexOrThrow(_stmt, "baseline")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFlutterImport: Int = getColumnIndexOrThrow(_stmt, "flutterImport")
        val _columnIndexOfResetFromVersion: Int = getColumnIndexOrThrow(_stmt, "resetFromVersion")
        val _columnIndexOfSubmittedVersion: Int = getColumnIndexOrThrow(_stmt, "submittedVersion")
        val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
        val _columnIndexOfUploadedPhoto: Int = getColumnIndexOrThrow(_stmt, "uploadedPhoto")
        val _columnIndexOfExclusionEdit: Int = getColumnIndexOrThrow(_stmt, "exclusionEdit")
        val _columnIndexOfPrintFormat: Int = getColumnIndexOrThrow(_stmt, "printFormat")
        val _columnIndexOfPrintQuantity: Int = getColumnIndexOrThrow(_stmt, "printQuantity")
        val _columnIndexOfRemovePhoto: Int = getColumnIndexOrThrow(_stmt, "removePhoto")
        val _result: MutableList<NoSalesDraft> = mutableListOf()
        // The mapping is the same as in drafts, so each row whose flutterImport is set comes back
        // as a full NoSalesDraft.
        while (_stmt.step()) {
          val _item: NoSalesDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpBaseline: String
          _tmpBaseline = _stmt.getText(_columnIndexOfBaseline)
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Int?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
          }
          val _tmpQuantity: Long?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity)
          }
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFlutterImport: String?
          if (_stmt.isNull(_columnIndexOfFlutterImport)) {
            _tmpFlutterImport = null
          } else {
            _tmpFlutterImport = _stmt.getText(_columnIndexOfFlutterImport)
          }
          val _tmpResetFromVersion: Long?
          if (_stmt.isNull(_columnIndexOfResetFromVersion)) {
            _tmpResetFromVersion = null
          } else {
            _tmpResetFromVersion = _stmt.getLong(_columnIndexOfResetFromVersion)
          }
          val _tmpSubmittedVersion: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedVersion)) {
            _tmpSubmittedVersion = null
          } else {
            _tmpSubmittedVersion = _stmt.getLong(_columnIndexOfSubmittedVersion)
          }
          val _tmpLocalPhoto: String?
          if (_stmt.isNull(_columnIndexOfLocalPhoto)) {
            _tmpLocalPhoto = null
          } else {
            _tmpLocalPhoto = _stmt.getText(_columnIndexOfLocalPhoto)
          }
          val _tmpUploadedPhoto: String?
          if (_stmt.isNull(_columnIndexOfUploadedPhoto)) {
            _tmpUploadedPhoto = null
          } else {
            _tmpUploadedPhoto = _stmt.getText(_columnIndexOfUploadedPhoto)
          }
          val _tmpExclusionEdit: String?
          if (_stmt.isNull(_columnIndexOfExclusionEdit)) {
            _tmpExclusionEdit = null
          } else {
            _tmpExclusionEdit = _stmt.getText(_columnIndexOfExclusionEdit)
          }
          val _tmpPrintFormat: String?
          if (_stmt.isNull(_columnIndexOfPrintFormat)) {
            _tmpPrintFormat = null
          } else {
            _tmpPrintFormat = _stmt.getText(_columnIndexOfPrintFormat)
          }
          val _tmpPrintQuantity: Int?
          if (_stmt.isNull(_columnIndexOfPrintQuantity)) {
            _tmpPrintQuantity = null
          } else {
            _tmpPrintQuantity = _stmt.getLong(_columnIndexOfPrintQuantity).toInt()
          }
          val _tmpRemovePhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemovePhoto).toInt()
          _tmpRemovePhoto = _tmp != 0
          _item =
              NoSalesDraft(_tmpScope,_tmpRecordId,_tmpStore,_tmpProduct,_tmpOperation,_tmpBaseline,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpQuantity,_tmpCheckedAt,_tmpState,_tmpFlutterImport,_tmpResetFromVersion,_tmpSubmittedVersion,_tmpLocalPhoto,_tmpUploadedPhoto,_tmpExclusionEdit,_tmpPrintFormat,_tmpPrintQuantity,_tmpRemovePhoto)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a receipt inside a write transaction. Because of OR IGNORE, recording one that
   * collides with an existing row has no effect and does not throw.
   */
  public override suspend fun recordFlutterReceipt(receipt: NoSalesFlutterReceipt): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoSalesFlutterReceipt.insert(_connection, receipt)
  }

  /**
   * Reports whether any receipt row matches both the scope and the operation.
   */
  public override suspend fun hasFlutterReceipt(scope: String, operation: String): Boolean {
    // EXISTS always yields exactly one row holding 1 or 0, so the result can be read from column 0
    // without mapping an entity.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM no_sales_flutter_receipts WHERE scope = ? AND operation = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // 1 maps to true and 0 to false through the nonzero test.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // This is reached only if the statement returns no row at all, which is then treated as
          // no receipt.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the access flags for a scope inside a write transaction. OR REPLACE makes a later call
   * for the same key overwrite both flags.
   */
  public override suspend fun writeAccess(access: NoSalesEditAccess): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoSalesEditAccess.insert(_connection, access)
  }

  /**
   * Returns the stored access flags for the scope, or null when none were written. Null and a row
   * with allowed set to false are different answers.
   */
  public override suspend fun access(scope: String): NoSalesEditAccess? {
    // SELECT * is mapped by column name, so the column order in the table does not matter.
    val _sql: String = "SELECT * FROM no_sales_edit_access WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfAllowed: Int = getColumnIndexOrThrow(_stmt, "allowed")
        val _columnIndexOfShowReportButtons: Int = getColumnIndexOrThrow(_stmt, "showReportButtons")
        val _result: NoSalesEditAccess?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpAllowed: Boolean
          val _tmp: Int
          // The flag is read as an integer and treated as true when nonzero, the reverse of the
          // 1/0 encoding in the access adapter.
          _tmp = _stmt.getLong(_columnIndexOfAllowed).toInt()
          _tmpAllowed = _tmp != 0
          val _tmpShowReportButtons: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowReportButtons).toInt()
          _tmpShowReportButtons = _tmp_1 != 0
          _result = NoSalesEditAccess(_tmpScope,_tmpAllowed,_tmpShowReportButtons)
        } else {
          // No row for this scope, so the caller gets null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the receipt matching both the scope and the operation inside a write transaction. When
   * nothing matches, nothing changes and no error is raised. Afterwards hasFlutterReceipt returns
   * false for that pair, and recordFlutterReceipt can insert it again.
   */
  public override suspend fun removeFlutterReceipt(scope: String, operation: String): Unit {
    // Both conditions must hold, so a receipt for the same operation in another scope is kept.
    val _sql: String = "DELETE FROM no_sales_flutter_receipts WHERE scope = ? AND operation = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
        // A DELETE returns no rows, so a single step() runs it. Its return value is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a draft only when its scope, recordId and operation all match. A draft stored under
   * the same recordId but with a different operation stays.
   */
  public override suspend fun remove(
    scope: String,
    id: String,
    operation: String,
  ): Unit {
    // All three values are required matches; when no row satisfies all of them, the call changes
    // nothing and does not report it.
    val _sql: String = "DELETE FROM no_sales_drafts WHERE scope = ? AND recordId = ? AND operation = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, operation)
        // One step() executes the delete. The method returns Unit, so the number of deleted rows
        // is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Declares the type converters this DAO needs. The list is empty because every field is stored
   * directly as TEXT or INTEGER, with booleans encoded as 1 or 0 inside the adapters and readers.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
