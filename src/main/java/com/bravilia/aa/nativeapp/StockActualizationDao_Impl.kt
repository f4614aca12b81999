/*
 * Stores and queries stock actualization data in two SQLite tables through Room. The table
 * stock_actualization_access holds per-scope visibility and sync records, and
 * stock_actualization_state holds per-store, per-product stock figures. Writes go through two
 * insert adapters built once in the constructor and through three delete methods, and each write
 * runs as a transaction on the shared RoomDatabase. Each read prepares a statement, binds
 * arguments by position, steps through the rows, maps columns into value objects, and closes the
 * statement in a finally block. Several reads take a nullable store that means every store when
 * null. The items method joins the state table with product_snapshot and blanks the price, receipt
 * and ssr columns according to visibility flags.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements StockActualizationDao over one RoomDatabase. Each method opens its own connection
 * block through performSuspending or performBlocking, so no prepared statement outlives the call
 * that created it.
 */
public class StockActualizationDao_Impl(
  __db: RoomDatabase,
) : StockActualizationDao {
  /**
   * The database whose connections run every read, insert and delete in this class; it is assigned
   * once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter used only by saveAccess. Its statement is INSERT OR REPLACE, so a new access
   * row that collides with an existing row on a unique or primary key replaces that row instead of
   * failing.
   */
  private val __insertAdapterOfStockActualizationAccess: EntityInsertAdapter<StockActualizationAccess>

  /**
   * Insert adapter used only by insert. Its statement is INSERT OR ABORT, so a key collision
   * raises an error instead of overwriting the stored row.
   */
  private val __insertAdapterOfStockActualizationState: EntityInsertAdapter<StockActualizationState>
  init {
    this.__db = __db
    // Both adapters are created here rather than per call, so each DAO method reuses the same
    // INSERT text and bind logic.
    this.__insertAdapterOfStockActualizationAccess = object : EntityInsertAdapter<StockActualizationAccess>() {
      // The column list and the eleven placeholders must stay in the same order as the bind calls
      // below, because placeholder n receives whatever bind call n supplies.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `stock_actualization_access` (`scope`,`allowsOtherStores`,`priceVisible`,`receiptVisible`,`ssrVisible`,`statusVisible`,`catalogFields`,`assignedOnly`,`generation`,`synchronizedAt`,`dailySalesVisible`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one access object into the prepared statement by position, from 1 for scope to 11
      // for dailySalesVisible.
      protected override fun bind(statement: SQLiteStatement, entity: StockActualizationAccess) {
        statement.bindText(1, entity.scope)
        // Booleans are stored as the integers 1 and 0. access() reads them back as "not zero", so
        // a stored 1 becomes true and a stored 0 becomes false.
        val _tmp: Int = if (entity.allowsOtherStores) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.priceVisible) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.receiptVisible) 1 else 0
        statement.bindLong(4, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.ssrVisible) 1 else 0
        statement.bindLong(5, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.statusVisible) 1 else 0
        statement.bindLong(6, _tmp_4.toLong())
        // Nullable text fields are bound as SQL NULL when absent, so a query on this column sees
        // NULL rather than a text value.
        val _tmp_5: String? = entity.catalogFields
        if (_tmp_5 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_5)
        }
        val _tmp_6: String? = entity.assignedOnly
        if (_tmp_6 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_6)
        }
        val _tmp_7: String? = entity.generation
        if (_tmp_7 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_7)
        }
        // synchronizedAt is a non-null Long and is bound directly with no null branch.
        statement.bindLong(10, entity.synchronizedAt)
        val _tmp_8: Int = if (entity.dailySalesVisible) 1 else 0
        statement.bindLong(11, _tmp_8.toLong())
      }
    }
    // Adapter for state rows. Unlike the access adapter it does not replace on conflict, so
    // rewriting a row that already exists needs a delete first, for example through clearStates or
    // restrictTo.
    this.__insertAdapterOfStockActualizationState = object : EntityInsertAdapter<StockActualizationState>() {
      // There are 22 placeholders in column order. scope, store and productId come first and are
      // always bound as text; every later column may be NULL.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `stock_actualization_state` (`scope`,`store`,`productId`,`report`,`stock`,`price`,`ssr`,`stockDays`,`receiptDate`,`status`,`markup`,`minimum`,`margin`,`clusterStatus`,`receiptQuantity`,`receiptPrice`,`supplier`,`requestDate`,`requestQuantity`,`requestSupplier`,`absence`,`noteFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Maps one state object onto the statement. Double fields are bound as REAL and String
      // fields as TEXT, each with its own null check, so a missing figure is stored as NULL and
      // never as 0.
      protected override fun bind(statement: SQLiteStatement, entity: StockActualizationState) {
        // scope, store and productId have no null checks here, and the read methods call getText
        // on them without isNull, so these three columns always hold text.
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.productId)
        val _tmp: String? = entity.report
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        // Numeric fields such as stock use bindDouble, so whole numbers are also stored as
        // floating point, and the readers get them back as Double.
        val _tmp_1: Double? = entity.stock
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmp_1)
        }
        val _tmp_2: Double? = entity.price
        if (_tmp_2 == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmp_2)
        }
        val _tmp_3: Double? = entity.ssr
        if (_tmp_3 == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmp_3)
        }
        val _tmp_4: Double? = entity.stockDays
        if (_tmp_4 == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmp_4)
        }
        val _tmp_5: String? = entity.receiptDate
        if (_tmp_5 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_5)
        }
        val _tmp_6: String? = entity.status
        if (_tmp_6 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_6)
        }
        val _tmp_7: Double? = entity.markup
        if (_tmp_7 == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmp_7)
        }
        val _tmp_8: Double? = entity.minimum
        if (_tmp_8 == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmp_8)
        }
        val _tmp_9: String? = entity.margin
        if (_tmp_9 == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp_9)
        }
        val _tmp_10: String? = entity.clusterStatus
        if (_tmp_10 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_10)
        }
        val _tmp_11: Double? = entity.receiptQuantity
        if (_tmp_11 == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmp_11)
        }
        val _tmp_12: Double? = entity.receiptPrice
        if (_tmp_12 == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmp_12)
        }
        val _tmp_13: String? = entity.supplier
        if (_tmp_13 == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmp_13)
        }
        val _tmp_14: String? = entity.requestDate
        if (_tmp_14 == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmp_14)
        }
        val _tmp_15: Double? = entity.requestQuantity
        if (_tmp_15 == null) {
          statement.bindNull(19)
        } else {
          statement.bindDouble(19, _tmp_15)
        }
        val _tmp_16: String? = entity.requestSupplier
        if (_tmp_16 == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmp_16)
        }
        val _tmp_17: String? = entity.absence
        if (_tmp_17 == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmp_17)
        }
        val _tmp_18: String? = entity.noteFields
        if (_tmp_18 == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmp_18)
        }
      }
    }
  }

  /**
   * Runs the insert as a write (read-only false) inside a transaction (true) and suspends the
   * caller instead of blocking it. The REPLACE conflict rule lets a repeated save for the same key
   * overwrite the earlier record.
   */
  public override suspend fun saveAccess(access: StockActualizationAccess): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStockActualizationAccess.insert(_connection, access)
  }

  /**
   * This is the only non-suspending method. performBlocking holds the calling thread until the
   * write finishes. The whole list is inserted inside one transaction, so if any row fails on its
   * key conflict the exception leaves the block and none of the batch is kept. An empty list
   * writes no rows.
   */
  public override fun insert(states: List<StockActualizationState>) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfStockActualizationState.insert(_connection, states)
    }
  }

  /**
   * Looks up the access record for one scope. It returns null when no row matches, and it returns
   * only the first row when several match, because the statement is stepped once.
   */
  public override suspend fun access(scope: String): StockActualizationAccess? {
    // Scope is the only filter, passed as a bound argument rather than spliced into the SQL text.
    val _sql: String = "SELECT * FROM stock_actualization_access WHERE scope = ?"
    // The flags mean read-only true and transaction false, so the lookup runs as a plain read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Column positions are found by name in the SELECT * result, so a change in table column
        // order does not break the mapping. A renamed or missing column throws here before any row
        // is read.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfAllowsOtherStores: Int = getColumnIndexOrThrow(_stmt, "allowsOtherStores")
        val _columnIndexOfPriceVisible: Int = getColumnIndexOrThrow(_stmt, "priceVisible")
        val _columnIndexOfReceiptVisible: Int = getColumnIndexOrThrow(_stmt, "receiptVisible")
        val _columnIndexOfSsrVisible: Int = getColumnIndexOrThrow(_stmt, "ssrVisible")
        val _columnIndexOfStatusVisible: Int = getColumnIndexOrThrow(_stmt, "statusVisible")
        val _columnIndexOfCatalogFields: Int = getColumnIndexOrThrow(_stmt, "catalogFields")
        val _columnIndexOfAssignedOnly: Int = getColumnIndexOrThrow(_stmt, "assignedOnly")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSynchronizedAt: Int = getColumnIndexOrThrow(_stmt, "synchronizedAt")
        val _columnIndexOfDailySalesVisible: Int = getColumnIndexOrThrow(_stmt, "dailySalesVisible")
        val _result: StockActualizationAccess?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpAllowsOtherStores: Boolean
          val _tmp: Int
          // Reading the Long and narrowing it to Int before the "not zero" test keeps the 1/0
          // encoding used by the adapter.
          _tmp = _stmt.getLong(_columnIndexOfAllowsOtherStores).toInt()
          _tmpAllowsOtherStores = _tmp != 0
          val _tmpPriceVisible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceVisible).toInt()
          _tmpPriceVisible = _tmp_1 != 0
          val _tmpReceiptVisible: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReceiptVisible).toInt()
          _tmpReceiptVisible = _tmp_2 != 0
          val _tmpSsrVisible: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSsrVisible).toInt()
          _tmpSsrVisible = _tmp_3 != 0
          val _tmpStatusVisible: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfStatusVisible).toInt()
          _tmpStatusVisible = _tmp_4 != 0
          val _tmpCatalogFields: String?
          if (_stmt.isNull(_columnIndexOfCatalogFields)) {
            _tmpCatalogFields = null
          } else {
            _tmpCatalogFields = _stmt.getText(_columnIndexOfCatalogFields)
          }
          val _tmpAssignedOnly: String?
          if (_stmt.isNull(_columnIndexOfAssignedOnly)) {
            _tmpAssignedOnly = null
          } else {
            _tmpAssignedOnly = _stmt.getText(_columnIndexOfAssignedOnly)
          }
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          val _tmpSynchronizedAt: Long
          // synchronizedAt is read without a null check, matching the non-null value the adapter
          // always binds.
          _tmpSynchronizedAt = _stmt.getLong(_columnIndexOfSynchronizedAt)
          val _tmpDailySalesVisible: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfDailySalesVisible).toInt()
          _tmpDailySalesVisible = _tmp_5 != 0
          // The constructor arguments are positional and follow the order of the class parameters.
          // Reordering the fields of StockActualizationAccess requires reordering this call.
          _result = StockActualizationAccess(_tmpScope,_tmpAllowsOtherStores,_tmpPriceVisible,_tmpReceiptVisible,_tmpSsrVisible,_tmpStatusVisible,_tmpCatalogFields,_tmpAssignedOnly,_tmpGeneration,_tmpSynchronizedAt,_tmpDailySalesVisible)
        } else {
          _result = null
        }
        // The block's last expression is the value that performSuspending returns to the caller.
        _result
      } finally {
        // Closing the statement in finally releases it even when binding, the column lookup or
        // reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every state row in scope whose productId is one of the given articles, limited to one
   * store when store is not null. Matches are returned in whatever order SQLite produces them.
   */
  public override suspend fun statesForArticles(
    scope: String,
    store: String?,
    articles: List<String>,
  ): List<StockActualizationState> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The pair "? IS NULL OR store = ?" makes the store filter optional. When store is null the
    // first test is true for every row. When store is "S1" the first test is false, so only rows
    // with store = 'S1' pass.
    _stringBuilder.append("SELECT * FROM stock_actualization_state WHERE scope = ? AND (? IS NULL OR store = ?) AND productId IN (")
    val _inputSize: Int = articles.size
    // One placeholder is added per article, so the SQL text depends on the list size. For three
    // articles the clause reads IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built outside the connection block, so only a string is captured in the block.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument order follows the SQL: 1 is scope, 2 and 3 both get store, and articles
        // start at 4. For example, articles [A, B] bind A at 4 and B at 5.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        val _tmpStore: String? = store
        if (_tmpStore == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore)
        }
        _argIndex = 3
        // Store is bound a second time because the SQL names it twice: once for the NULL test and
        // once for the equality test.
        val _tmpStore_1: String? = store
        if (_tmpStore_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore_1)
        }
        _argIndex = 4
        // _argIndex increases once per article, so the last article lands at position 3 +
        // articles.size.
        for (_item: String in articles) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column indexes are resolved once before the loop and reused for every row.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfReport: Int = getColumnIndexOrThrow(_stmt, "report")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfSsr: Int = getColumnIndexOrThrow(_stmt, "ssr")
        val _columnIndexOfStockDays: Int = getColumnIndexOrThrow(_stmt, "stockDays")
        val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMarkup: Int = getColumnIndexOrThrow(_stmt, "markup")
        val _columnIndexOfMinimum: Int = getColumnIndexOrThrow(_stmt, "minimum")
        val _columnIndexOfMargin: Int = getColumnIndexOrThrow(_stmt, "margin")
        val _columnIndexOfClusterStatus: Int = getColumnIndexOrThrow(_stmt, "clusterStatus")
        val _columnIndexOfReceiptQuantity: Int = getColumnIndexOrThrow(_stmt, "receiptQuantity")
        val _columnIndexOfReceiptPrice: Int = getColumnIndexOrThrow(_stmt, "receiptPrice")
        val _columnIndexOfSupplier: Int = getColumnIndexOrThrow(_stmt, "supplier")
        val _columnIndexOfRequestDate: Int = getColumnIndexOrThrow(_stmt, "requestDate")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfRequestSupplier: Int = getColumnIndexOrThrow(_stmt, "requestSupplier")
        val _columnIndexOfAbsence: Int = getColumnIndexOrThrow(_stmt, "absence")
        val _columnIndexOfNoteFields: Int = getColumnIndexOrThrow(_stmt, "noteFields")
        val _result: MutableList<StockActualizationState> = mutableListOf()
        // Each row that step() returns becomes one StockActualizationState. When no row matches,
        // the result is an empty list, not null.
        while (_stmt.step()) {
          val _item_1: StockActualizationState
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore_2: String
          // store and productId are read without isNull, relying on the insert adapter always
          // binding them as text.
          _tmpStore_2 = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpReport: String?
          if (_stmt.isNull(_columnIndexOfReport)) {
            _tmpReport = null
          } else {
            _tmpReport = _stmt.getText(_columnIndexOfReport)
          }
          val _tmpStock: Double?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpSsr: Double?
          if (_stmt.isNull(_columnIndexOfSsr)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(_columnIndexOfSsr)
          }
          val _tmpStockDays: Double?
          if (_stmt.isNull(_columnIndexOfStockDays)) {
            _tmpStockDays = null
          } else {
            _tmpStockDays = _stmt.getDouble(_columnIndexOfStockDays)
          }
          val _tmpReceiptDate: String?
          if (_stmt.isNull(_columnIndexOfReceiptDate)) {
            _tmpReceiptDate = null
          } else {
            _tmpReceiptDate = _stmt.getText(_columnIndexOfReceiptDate)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpMarkup: Double?
          if (_stmt.isNull(_columnIndexOfMarkup)) {
            _tmpMarkup = null
          } else {
            _tmpMarkup = _stmt.getDouble(_columnIndexOfMarkup)
          }
          val _tmpMinimum: Double?
          if (_stmt.isNull(_columnIndexOfMinimum)) {
            _tmpMinimum = null
          } else {
            _tmpMinimum = _stmt.getDouble(_columnIndexOfMinimum)
          }
          val _tmpMargin: String?
          if (_stmt.isNull(_columnIndexOfMargin)) {
            _tmpMargin = null
          } else {
            _tmpMargin = _stmt.getText(_columnIndexOfMargin)
          }
          val _tmpClusterStatus: String?
          if (_stmt.isNull(_columnIndexOfClusterStatus)) {
            _tmpClusterStatus = null
          } else {
            _tmpClusterStatus = _stmt.getText(_columnIndexOfClusterStatus)
          }
          val _tmpReceiptQuantity: Double?
          if (_stmt.isNull(_columnIndexOfReceiptQuantity)) {
            _tmpReceiptQuantity = null
          } else {
            _tmpReceiptQuantity = _stmt.getDouble(_columnIndexOfReceiptQuantity)
          }
          val _tmpReceiptPrice: Double?
          if (_stmt.isNull(_columnIndexOfReceiptPrice)) {
            _tmpReceiptPrice = null
          } else {
            _tmpReceiptPrice = _stmt.getDouble(_columnIndexOfReceiptPrice)
          }
          val _tmpSupplier: String?
          if (_stmt.isNull(_columnIndexOfSupplier)) {
            _tmpSupplier = null
          } else {
            _tmpSupplier = _stmt.getText(_columnIndexOfSupplier)
          }
          val _tmpRequestDate: String?
          if (_stmt.isNull(_columnIndexOfRequestDate)) {
            _tmpRequestDate = null
          } else {
            _tmpRequestDate = _stmt.getText(_columnIndexOfRequestDate)
          }
          val _tmpRequestQuantity: Double?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getDouble(_columnIndexOfRequestQuantity)
          }
          val _tmpRequestSupplier: String?
          if (_stmt.isNull(_columnIndexOfRequestSupplier)) {
            _tmpRequestSupplier = null
          } else {
            _tmpRequestSupplier = _stmt.getText(_columnIndexOfRequestSupplier)
          }
          val _tmpAbsence: String?
          if (_stmt.isNull(_columnIndexOfAbsence)) {
            _tmpAbsence = null
          } else {
            _tmpAbsence = _stmt.getText(_columnIndexOfAbsence)
          }
          val _tmpNoteFields: String?
          if (_stmt.isNull(_columnIndexOfNoteFields)) {
            _tmpNoteFields = null
          } else {
            _tmpNoteFields = _stmt.getText(_columnIndexOfNoteFields)
          }
          // As in access, the positional constructor call must follow the parameter order of
          // StockActualizationState.
          _item_1 = StockActualizationState(_tmpScope,_tmpStore_2,_tmpProductId,_tmpReport,_tmpStock,_tmpPrice,_tmpSsr,_tmpStockDays,_tmpReceiptDate,_tmpStatus,_tmpMarkup,_tmpMinimum,_tmpMargin,_tmpClusterStatus,_tmpReceiptQuantity,_tmpReceiptPrice,_tmpSupplier,_tmpRequestDate,_tmpRequestQuantity,_tmpRequestSupplier,_tmpAbsence,_tmpNoteFields)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same scope, optional store and article filter as statesForArticles, but returns
   * only product, store and ssr for each match. This avoids mapping the other nineteen columns.
   */
  public override suspend fun rankRatesForArticles(
    scope: String,
    store: String?,
    articles: List<String>,
  ): List<CatalogRankRate> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SELECT list order (productId, store, ssr) is what the fixed column indexes in the loop
    // depend on.
    _stringBuilder.append("SELECT productId, store, ssr FROM stock_actualization_state WHERE scope = ? AND (? IS NULL OR store = ?) AND productId IN (")
    val _inputSize: Int = articles.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind layout is the same as in statesForArticles: scope at 1, store at 2 and 3,
        // articles from 4.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        val _tmpStore: String? = store
        if (_tmpStore == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore)
        }
        _argIndex = 3
        val _tmpStore_1: String? = store
        if (_tmpStore_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore_1)
        }
        _argIndex = 4
        for (_item: String in articles) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<CatalogRankRate> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogRankRate
          val _tmpProductId: String
          // Columns are read by fixed position: 0 is productId, 1 is store, 2 is ssr. Changing the
          // SELECT list means changing these numbers, since there is no lookup by name here.
          _tmpProductId = _stmt.getText(0)
          val _tmpStore_2: String
          _tmpStore_2 = _stmt.getText(1)
          // ssr may be NULL in the table, so it is read through isNull and can come back as null
          // in CatalogRankRate.
          val _tmpSsr: Double?
          if (_stmt.isNull(2)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(2)
          }
          // For example, a row (P1, S1, NULL) becomes CatalogRankRate(P1, S1, null).
          _item_1 = CatalogRankRate(_tmpProductId,_tmpStore_2,_tmpSsr)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every state row for one product in scope, from all stores or from one store when store
   * is given. The parameter order differs from the SQL, where article is bound before store.
   */
  public override suspend fun statesForProduct(
    scope: String,
    article: String,
    store: String?,
  ): List<StockActualizationState> {
    // Because the optional-store test comes last here, store occupies positions 3 and 4 instead of
    // 2 and 3 as in the article-list queries.
    val _sql: String = "SELECT * FROM stock_actualization_state WHERE scope = ? AND productId = ? AND (? IS NULL OR store = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind order is 1 scope, 2 article, 3 and 4 store.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, article)
        _argIndex = 3
        val _tmpStore: String? = store
        if (_tmpStore == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore)
        }
        _argIndex = 4
        val _tmpStore_1: String? = store
        if (_tmpStore_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore_1)
        }
        // The mapping below is the same as in statesForArticles: the same columns, the same null
        // handling and the same constructor order.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfReport: Int = getColumnIndexOrThrow(_stmt, "report")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfSsr: Int = getColumnIndexOrThrow(_stmt, "ssr")
        val _columnIndexOfStockDays: Int = getColumnIndexOrThrow(_stmt, "stockDays")
        val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMarkup: Int = getColumnIndexOrThrow(_stmt, "markup")
        val _columnIndexOfMinimum: Int = getColumnIndexOrThrow(_stmt, "minimum")
        val _columnIndexOfMargin: Int = getColumnIndexOrThrow(_stmt, "margin")
        val _columnIndexOfClusterStatus: Int = getColumnIndexOrThrow(_stmt, "clusterStatus")
        val _columnIndexOfReceiptQuantity: Int = getColumnIndexOrThrow(_stmt, "receiptQuantity")
        val _columnIndexOfReceiptPrice: Int = getColumnIndexOrThrow(_stmt, "receiptPrice")
        val _columnIndexOfSupplier: Int = getColumnIndexOrThrow(_stmt, "supplier")
        val _columnIndexOfRequestDate: Int = getColumnIndexOrThrow(_stmt, "requestDate")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfRequestSupplier: Int = getColumnIndexOrThrow(_stmt, "requestSupplier")
        val _columnIndexOfAbsence: Int = getColumnIndexOrThrow(_stmt, "absence")
        val _columnIndexOfNoteFields: Int = getColumnIndexOrThrow(_stmt, "noteFields")
        val _result: MutableList<StockActualizationState> = mutableListOf()
        // When the product has no rows in scope, or none in the requested store, the loop never
        // runs and an empty list is returned.
        while (_stmt.step()) {
          val _item: StockActualizationState
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore_2: String
          _tmpStore_2 = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpReport: String?
          if (_stmt.isNull(_columnIndexOfReport)) {
            _tmpReport = null
          } else {
            _tmpReport = _stmt.getText(_columnIndexOfReport)
          }
          val _tmpStock: Double?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpSsr: Double?
          if (_stmt.isNull(_columnIndexOfSsr)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(_columnIndexOfSsr)
          }
          val _tmpStockDays: Double?
          if (_stmt.isNull(_columnIndexOfStockDays)) {
            _tmpStockDays = null
          } else {
            _tmpStockDays = _stmt.getDouble(_columnIndexOfStockDays)
          }
          val _tmpReceiptDate: String?
          if (_stmt.isNull(_columnIndexOfReceiptDate)) {
            _tmpReceiptDate = null
          } else {
            _tmpReceiptDate = _stmt.getText(_columnIndexOfReceiptDate)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpMarkup: Double?
          if (_stmt.isNull(_columnIndexOfMarkup)) {
            _tmpMarkup = null
          } else {
            _tmpMarkup = _stmt.getDouble(_columnIndexOfMarkup)
          }
          val _tmpMinimum: Double?
          if (_stmt.isNull(_columnIndexOfMinimum)) {
            _tmpMinimum = null
          } else {
            _tmpMinimum = _stmt.getDouble(_columnIndexOfMinimum)
          }
          val _tmpMargin: String?
          if (_stmt.isNull(_columnIndexOfMargin)) {
            _tmpMargin = null
          } else {
            _tmpMargin = _stmt.getText(_columnIndexOfMargin)
          }
          val _tmpClusterStatus: String?
          if (_stmt.isNull(_columnIndexOfClusterStatus)) {
            _tmpClusterStatus = null
          } else {
            _tmpClusterStatus = _stmt.getText(_columnIndexOfClusterStatus)
          }
          val _tmpReceiptQuantity: Double?
          if (_stmt.isNull(_columnIndexOfReceiptQuantity)) {
            _tmpReceiptQuantity = null
          } else {
            _tmpReceiptQuantity = _stmt.getDouble(_columnIndexOfReceiptQuantity)
          }
          val _tmpReceiptPrice: Double?
          if (_stmt.isNull(_columnIndexOfReceiptPrice)) {
            _tmpReceiptPrice = null
          } else {
            _tmpReceiptPrice = _stmt.getDouble(_columnIndexOfReceiptPrice)
          }
          val _tmpSupplier: String?
          if (_stmt.isNull(_columnIndexOfSupplier)) {
            _tmpSupplier = null
          } else {
            _tmpSupplier = _stmt.getText(_columnIndexOfSupplier)
          }
          val _tmpRequestDate: String?
          if (_stmt.isNull(_columnIndexOfRequestDate)) {
            _tmpRequestDate = null
          } else {
            _tmpRequestDate = _stmt.getText(_columnIndexOfRequestDate)
          }
          val _tmpRequestQuantity: Double?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getDouble(_columnIndexOfRequestQuantity)
          }
          val _tmpRequestSupplier: String?
          if (_stmt.isNull(_columnIndexOfRequestSupplier)) {
            _tmpRequestSupplier = null
          } else {
            _tmpRequestSupplier = _stmt.getText(_columnIndexOfRequestSupplier)
          }
          val _tmpAbsence: String?
          if (_stmt.isNull(_columnIndexOfAbsence)) {
            _tmpAbsence = null
          } else {
            _tmpAbsence = _stmt.getText(_columnIndexOfAbsence)
          }
          val _tmpNoteFields: String?
          if (_stmt.isNull(_columnIndexOfNoteFields)) {
            _tmpNoteFields = null
          } else {
            _tmpNoteFields = _stmt.getText(_columnIndexOfNoteFields)
          }
          _item = StockActualizationState(_tmpScope,_tmpStore_2,_tmpProductId,_tmpReport,_tmpStock,_tmpPrice,_tmpSsr,_tmpStockDays,_tmpReceiptDate,_tmpStatus,_tmpMarkup,_tmpMinimum,_tmpMargin,_tmpClusterStatus,_tmpReceiptQuantity,_tmpReceiptPrice,_tmpSupplier,_tmpRequestDate,_tmpRequestQuantity,_tmpRequestSupplier,_tmpAbsence,_tmpNoteFields)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether scope has at least one state row, without loading any rows.
   */
  public override suspend fun hasStates(scope: String): Boolean {
    // EXISTS yields exactly one value, 1 or 0. SQLite can stop at the first matching row instead
    // of scanning the rest.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM stock_actualization_state WHERE scope = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Boolean
        // The EXISTS query always produces one row. The else branch only guards against step()
        // reporting none, and it defaults to false.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the EXISTS result; reading it as "not zero" turns 1 into true.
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
  }

  /**
   * Counts, per store, the state rows in scope that have a non-null report. Stores whose rows all
   * lack a report do not appear at all. For example, store S1 with two reported rows and one
   * unreported row yields (S1, 2).
   */
  public override suspend fun counts(scope: String): List<StockActualizationCount> {
    // GROUP BY store returns one row per store. The alias total is not looked up by name, because
    // both columns are read by position.
    val _sql: String = "SELECT store, COUNT(*) AS total FROM stock_actualization_state WHERE scope = ? AND report IS NOT NULL GROUP BY store"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: MutableList<StockActualizationCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: StockActualizationCount
          val _tmpStore: String
          _tmpStore = _stmt.getText(0)
          val _tmpTotal: Int
          // COUNT comes back as a Long and is narrowed to Int for StockActualizationCount.
          _tmpTotal = _stmt.getLong(1).toInt()
          _item = StockActualizationCount(_tmpStore,_tmpTotal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns store and product pairs in scope whose absence text contains more than spaces,
   * optionally for one store. The pairs come back as NoSalesPositionId values.
   */
  public override suspend fun activeCheckPairs(scope: String, store: String?): List<NoSalesPositionId> {
    // TRIM(absence) <> '' leaves out rows whose absence is NULL, because the comparison with NULL
    // is not true. It also leaves out rows whose absence is only spaces. trimMargin removes the
    // leading bars before the SQL is prepared.
    val _sql: String = """
        |
        |        SELECT store, productId AS product FROM stock_actualization_state
        |        WHERE scope = ? AND (? IS NULL OR store = ?) AND TRIM(absence) <> ''
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind layout is 1 scope, then store at 2 and 3 for the optional-store test.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        val _tmpStore: String? = store
        if (_tmpStore == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore)
        }
        _argIndex = 3
        val _tmpStore_1: String? = store
        if (_tmpStore_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpStore_1)
        }
        val _result: MutableList<NoSalesPositionId> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoSalesPositionId
          val _tmpStore_2: String
          // Read by position: 0 is store and 1 is product, the alias of productId.
          _tmpStore_2 = _stmt.getText(0)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(1)
          _item = NoSalesPositionId(_tmpStore_2,_tmpProduct)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This overload filters by explicit lists instead of one optional store. A row is returned only
   * if both its store and its productId appear in the lists, and its absence has text.
   */
  public override suspend fun activeCheckPairs(
    scope: String,
    stores: List<String>,
    products: List<String>,
  ): List<NoSalesPositionId> {
    // The SQL is assembled piece by piece because two IN lists of variable length need
    // placeholders generated at call time.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT store, productId AS product FROM stock_actualization_state\n")
    _stringBuilder.append("        WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    // This adds one placeholder per store. For two stores the first list reads IN (?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND productId IN (")
    val _inputSize_1: Int = products.size
    // This adds one placeholder per product, placed after the store list in the SQL text.
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(") AND TRIM(absence) <> ''")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Scope is bound at 1. Stores occupy positions 2 to 1 + stores.size, and products follow
        // directly after them.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Products start right after the last store. For example, stores [S1, S2] and products
        // [P1] bind S1 at 2, S2 at 3 and P1 at 2 + 2 = 4.
        _argIndex = 2 + _inputSize
        for (_item_1: String in products) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<NoSalesPositionId> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: NoSalesPositionId
          val _tmpStore: String
          // Read by position: 0 is store and 1 is product, the same mapping as the single-store
          // overload.
          _tmpStore = _stmt.getText(0)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(1)
          _item_2 = NoSalesPositionId(_tmpStore,_tmpProduct)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the display rows for one store. Each row is a reported state row of that store whose
   * product is active in catalogScope, joined with the product's catalog data, aggregates over all
   * stores of scope, and an optional price from the assigned store. The three flags turn report,
   * price, assignedPrice, ssr and averageSsr into NULL when false.
   */
  public override suspend fun items(
    scope: String,
    catalogScope: String,
    store: String,
    assigned: String?,
    priceVisible: Boolean,
    receiptVisible: Boolean,
    ssrVisible: Boolean,
  ): List<StockActualizationItem> {
    // CASE WHEN ? with no ELSE gives NULL when its flag is bound as 0. price is the product's
    // average price across scope, else p.basePrice, else 0. Prices of 10 and 20 give 15, because
    // AVG skips NULLs. assignedPrice comes from the LEFT JOIN row where own.store = assigned, and
    // only when it is positive. totalStock becomes 0 when there is nothing to sum. averageSsr and
    // averageDays count only positive values. The inner join drops missing or inactive products,
    // and rows are ordered by sortName, then id.
    val _sql: String = """
        |
        |        SELECT p.*,
        |            CASE WHEN ? THEN s.report END AS report,
        |            s.stock, s.stockDays,
        |            CASE WHEN ? THEN COALESCE(
        |                (SELECT AVG(price) FROM stock_actualization_state WHERE scope = ? AND productId = s.productId),
        |                p.basePrice, 0) END AS price,
        |            CASE WHEN ? AND own.price > 0 THEN own.price END AS assignedPrice,
        |            CASE WHEN ? THEN s.ssr END AS ssr,
        |            COALESCE((SELECT SUM(stock) FROM stock_actualization_state WHERE scope = ? AND productId = s.productId), 0) AS totalStock,
        |            CASE WHEN ? THEN (SELECT AVG(ssr) FROM stock_actualization_state
        |                WHERE scope = ? AND productId = s.productId AND ssr > 0) END AS averageSsr,
        |            (SELECT AVG(stockDays) FROM stock_actualization_state
        |                WHERE scope = ? AND productId = s.productId AND stockDays > 0) AS averageDays
        |        FROM stock_actualization_state AS s
        |        JOIN product_snapshot AS p ON p.scope = ? AND p.id = s.productId AND p.active = 1
        |        LEFT JOIN stock_actualization_state AS own ON own.scope = s.scope AND own.productId = s.productId AND own.store = ?
        |        WHERE s.scope = ? AND s.store = ? AND s.report IS NOT NULL
        |        ORDER BY p.sortName, p.id
        |    
        """.trimMargin()
    // This is a read-only block with no transaction, like the other queries in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The placeholders in text order are: 1 receiptVisible, 2 priceVisible, 3 scope, 4
        // priceVisible, 5 ssrVisible, 6 scope, 7 ssrVisible, 8 and 9 scope, 10 catalogScope, 11
        // assigned, 12 scope, 13 store. Moving any expression in the SQL shifts these numbers.
        var _argIndex: Int = 1
        // Flags are bound as 1 or 0 so that the CASE WHEN tests in the SQL can evaluate them as
        // integers.
        val _tmp: Int = if (receiptVisible) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (priceVisible) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _argIndex = 4
        val _tmp_2: Int = if (priceVisible) 1 else 0
        // priceVisible is bound twice because it controls both the averaged price and
        // assignedPrice.
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 5
        val _tmp_3: Int = if (ssrVisible) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_3.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, scope)
        _argIndex = 7
        val _tmp_4: Int = if (ssrVisible) 1 else 0
        // ssrVisible is bound twice, once for this store's ssr and once for averageSsr.
        // averageDays has no flag and is always filled.
        _stmt.bindLong(_argIndex, _tmp_4.toLong())
        _argIndex = 8
        _stmt.bindText(_argIndex, scope)
        _argIndex = 9
        _stmt.bindText(_argIndex, scope)
        _argIndex = 10
        // catalogScope is matched against p.scope and is bound separately from scope, so product
        // data can come from a different scope than the state rows.
        _stmt.bindText(_argIndex, catalogScope)
        _argIndex = 11
        // A null assigned binds NULL. Since own.store = NULL is never true, the LEFT JOIN finds no
        // row, and assignedPrice reads as null for every item.
        val _tmpAssigned: String? = assigned
        if (_tmpAssigned == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpAssigned)
        }
        _argIndex = 12
        _stmt.bindText(_argIndex, scope)
        _argIndex = 13
        _stmt.bindText(_argIndex, store)
        // p.* supplies the product columns and the aliases supply the rest. Every index is found
        // by name once, before the loop.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSubgroup1: Int = getColumnIndexOrThrow(_stmt, "subgroup1")
        val _columnIndexOfSubgroup2: Int = getColumnIndexOrThrow(_stmt, "subgroup2")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfExactBarcodes: Int = getColumnIndexOrThrow(_stmt, "exactBarcodes")
        val _columnIndexOfBasePrice: Int = getColumnIndexOrThrow(_stmt, "basePrice")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfBaseQuantity: Int = getColumnIndexOrThrow(_stmt, "baseQuantity")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCluster: Int = getColumnIndexOrThrow(_stmt, "cluster")
        val _columnIndexOfBaseMinimum: Int = getColumnIndexOrThrow(_stmt, "baseMinimum")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastModifiedBy: Int = getColumnIndexOrThrow(_stmt, "lastModifiedBy")
        val _columnIndexOfReport: Int = getColumnIndexOrThrow(_stmt, "report")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfStockDays: Int = getColumnIndexOrThrow(_stmt, "stockDays")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfAssignedPrice: Int = getColumnIndexOrThrow(_stmt, "assignedPrice")
        val _columnIndexOfSsr: Int = getColumnIndexOrThrow(_stmt, "ssr")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfAverageSsr: Int = getColumnIndexOrThrow(_stmt, "averageSsr")
        val _columnIndexOfAverageDays: Int = getColumnIndexOrThrow(_stmt, "averageDays")
        val _result: MutableList<StockActualizationItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: StockActualizationItem
          val _tmpReport: String?
          if (_stmt.isNull(_columnIndexOfReport)) {
            _tmpReport = null
          } else {
            _tmpReport = _stmt.getText(_columnIndexOfReport)
          }
          val _tmpStock: Double?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          }
          val _tmpStockDays: Double?
          if (_stmt.isNull(_columnIndexOfStockDays)) {
            _tmpStockDays = null
          } else {
            _tmpStockDays = _stmt.getDouble(_columnIndexOfStockDays)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpAssignedPrice: Double?
          if (_stmt.isNull(_columnIndexOfAssignedPrice)) {
            _tmpAssignedPrice = null
          } else {
            _tmpAssignedPrice = _stmt.getDouble(_columnIndexOfAssignedPrice)
          }
          val _tmpSsr: Double?
          if (_stmt.isNull(_columnIndexOfSsr)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(_columnIndexOfSsr)
          }
          // totalStock has no null check because COALESCE(..., 0) always gives it a value.
          val _tmpTotalStock: Double
          _tmpTotalStock = _stmt.getDouble(_columnIndexOfTotalStock)
          // averageSsr is NULL either when ssrVisible is false or when no row of the product in
          // scope has ssr > 0.
          val _tmpAverageSsr: Double?
          if (_stmt.isNull(_columnIndexOfAverageSsr)) {
            _tmpAverageSsr = null
          } else {
            _tmpAverageSsr = _stmt.getDouble(_columnIndexOfAverageSsr)
          }
          // averageDays is NULL when no row of the product in scope has stockDays greater than
          // zero.
          val _tmpAverageDays: Double?
          if (_stmt.isNull(_columnIndexOfAverageDays)) {
            _tmpAverageDays = null
          } else {
            _tmpAverageDays = _stmt.getDouble(_columnIndexOfAverageDays)
          }
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpSubgroup1: String?
          if (_stmt.isNull(_columnIndexOfSubgroup1)) {
            _tmpSubgroup1 = null
          } else {
            _tmpSubgroup1 = _stmt.getText(_columnIndexOfSubgroup1)
          }
          val _tmpSubgroup2: String?
          if (_stmt.isNull(_columnIndexOfSubgroup2)) {
            _tmpSubgroup2 = null
          } else {
            _tmpSubgroup2 = _stmt.getText(_columnIndexOfSubgroup2)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpVersion: Long?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          }
          // The join requires p.active = 1, so every row returned here reads active as true.
          val _tmpActive: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_5 != 0
          val _tmpSortName: String
          _tmpSortName = _stmt.getText(_columnIndexOfSortName)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpExactBarcodes: String
          _tmpExactBarcodes = _stmt.getText(_columnIndexOfExactBarcodes)
          val _tmpBasePrice: Double?
          if (_stmt.isNull(_columnIndexOfBasePrice)) {
            _tmpBasePrice = null
          } else {
            _tmpBasePrice = _stmt.getDouble(_columnIndexOfBasePrice)
          }
          val _tmpManager: String?
          if (_stmt.isNull(_columnIndexOfManager)) {
            _tmpManager = null
          } else {
            _tmpManager = _stmt.getText(_columnIndexOfManager)
          }
          val _tmpBaseQuantity: Double?
          if (_stmt.isNull(_columnIndexOfBaseQuantity)) {
            _tmpBaseQuantity = null
          } else {
            _tmpBaseQuantity = _stmt.getDouble(_columnIndexOfBaseQuantity)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCluster: String?
          if (_stmt.isNull(_columnIndexOfCluster)) {
            _tmpCluster = null
          } else {
            _tmpCluster = _stmt.getText(_columnIndexOfCluster)
          }
          val _tmpBaseMinimum: Double?
          if (_stmt.isNull(_columnIndexOfBaseMinimum)) {
            _tmpBaseMinimum = null
          } else {
            _tmpBaseMinimum = _stmt.getDouble(_columnIndexOfBaseMinimum)
          }
          val _tmpCreatedAt: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpLastModifiedBy: String?
          if (_stmt.isNull(_columnIndexOfLastModifiedBy)) {
            _tmpLastModifiedBy = null
          } else {
            _tmpLastModifiedBy = _stmt.getText(_columnIndexOfLastModifiedBy)
          }
          // The product columns are assembled into a CatalogProduct first, then wrapped with the
          // per-store figures. Both constructor calls are positional and must follow their
          // parameter order.
          val _tmpProduct: CatalogProduct = CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
          _item = StockActualizationItem(_tmpProduct,_tmpReport,_tmpStock,_tmpStockDays,_tmpPrice,_tmpAssignedPrice,_tmpSsr,_tmpTotalStock,_tmpAverageSsr,_tmpAverageDays)
          _result.add(_item)
        }
        // Rows arrive already sorted by sortName, then id, so the list keeps the order from the
        // SQL.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the access row or rows for scope in a write transaction. A scope with no row deletes
   * nothing and does not fail.
   */
  public override suspend fun clearAccess(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stock_actualization_access WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // One step runs the DELETE; there is no result row to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every state row in scope and leaves other scopes untouched. This clears the way for
   * insert, whose ABORT rule would otherwise reject a repeated key.
   */
  public override suspend fun clearStates(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stock_actualization_state WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // The number of deleted rows is not read, so the caller cannot tell whether anything was
      // removed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps only the given store's rows within scope by deleting the rest. For example, if scope
   * holds rows for S1, S2 and S3, calling it with store S2 leaves only the S2 rows. Rows of other
   * scopes are not touched.
   */
  public override suspend fun restrictTo(scope: String, store: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stock_actualization_state WHERE scope = ? AND store != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, store)
      // Scope and store are both bound before this single step, which runs the DELETE inside the
      // write transaction.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Declares that this DAO needs no type converters. Every column maps directly to a String, Long,
   * Double or Boolean encoded as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
