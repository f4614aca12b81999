/*
 * Stores daily sale rows and per-store snapshot records in a Room database, and reads them back
 * filtered by scope, store, product and day range. Writes go through two insert adapters held as
 * fields. Each read prepares one SQL statement, binds arguments in placeholder order, steps
 * through the rows, maps each row into NoSalesDailySale, NoSalesDailySnapshot, NoSalesPositionId
 * or a plain store string, and closes the statement in a finally block. Queries that take lists
 * build their SQL at call time with one placeholder per element, so the indices of later arguments
 * shift with the list sizes. All methods share the one RoomDatabase handle; writeBatch blocks its
 * caller, while every other method suspends.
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
 * The class keeps no mutable state of its own, only the database handle and two insert adapters
 * built once at construction. Each call opens and closes its own statement, so no call depends on
 * an earlier one having run.
 */
@Suppress("UNCHECKED_CAST")
public class NoSalesDailySalesDao_Impl(
  __db: RoomDatabase,
) : NoSalesDailySalesDao {
  /**
   * The only path to a connection: every method passes this handle to performBlocking or
   * performSuspending, which supply the connection and apply the read-only and transaction flags.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Insert adapter for sale rows. With INSERT OR ABORT, a row that breaks a constraint of
   * no_sales_daily_sale makes the statement fail with an error instead of replacing the existing
   * row. The bind indices 1 to 5 must follow the column list in the SQL exactly.
   */
  private val __insertAdapterOfNoSalesDailySale: EntityInsertAdapter<NoSalesDailySale> =
      object : EntityInsertAdapter<NoSalesDailySale>() {
        protected override fun createQuery(): String =
            "INSERT OR ABORT INTO `no_sales_daily_sale` (`scope`,`store`,`day`,`productId`,`quantity`) VALUES (?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: NoSalesDailySale) {
          statement.bindText(1, entity.scope)
          statement.bindText(2, entity.store)
          statement.bindText(3, entity.day)
          statement.bindText(4, entity.productId)
          // Quantity is the only number in a sale row and is bound as a double; the four key
          // fields are non-null text.
          statement.bindDouble(5, entity.quantity)
        }
      }

  /**
   * Insert adapter for snapshots. INSERT OR REPLACE removes any existing row that clashes on a
   * unique key and writes the new one, so writing a snapshot again overwrites the stored one
   * instead of failing.
   */
  private val __insertAdapterOfNoSalesDailySnapshot: EntityInsertAdapter<NoSalesDailySnapshot> =
      object : EntityInsertAdapter<NoSalesDailySnapshot>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `no_sales_daily_snapshot` (`scope`,`store`,`generation`,`synchronizedAt`,`hasSourceRows`,`fullHistory`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: NoSalesDailySnapshot) {
          statement.bindText(1, entity.scope)
          statement.bindText(2, entity.store)
          // Generation is the only nullable field; a null is bound as SQL NULL, and snapshot()
          // turns a NULL back into null.
          val _tmpGeneration: String? = entity.generation
          if (_tmpGeneration == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpGeneration)
          }
          statement.bindLong(4, entity.synchronizedAt)
          // Booleans are stored as the integers 1 and 0. The `hasSourceRows = 1` filters in
          // hasSalesSource and archiveStoresWithSales depend on this encoding, and snapshot()
          // decodes any non-zero value as true.
          val _tmp: Int = if (entity.hasSourceRows) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          val _tmp_1: Int = if (entity.fullHistory) 1 else 0
          statement.bindLong(6, _tmp_1.toLong())
        }
      }

  /**
   * Runs on the calling thread, not as a suspend call, with write access inside a transaction. The
   * whole list is inserted within that single transaction, and an aborting row throws out of it.
   * An empty list inserts nothing.
   */
  public override fun writeBatch(rows: List<NoSalesDailySale>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfNoSalesDailySale.insert(_connection, rows)
  }

  /**
   * Suspending write inside a transaction that stores one snapshot through the replace-on-conflict
   * adapter.
   */
  public override suspend fun writeSnapshot(snapshot: NoSalesDailySnapshot): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoSalesDailySnapshot.insert(_connection, snapshot)
  }

  /**
   * Read-only and outside a transaction. Returns the snapshot for the exact scope and store pair,
   * or null when no row matches.
   */
  public override suspend fun snapshot(scope: String, store: String): NoSalesDailySnapshot? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM no_sales_daily_snapshot WHERE scope = ? AND store = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, scope)
      _stmt.bindText(2, store)
      // With SELECT *, the column order comes from the table, so each index is looked up by name;
      // a missing column throws before any row is read.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
      val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfSynchronizedAt: Int = getColumnIndexOrThrow(_stmt, "synchronizedAt")
      val _columnIndexOfHasSourceRows: Int = getColumnIndexOrThrow(_stmt, "hasSourceRows")
      val _columnIndexOfFullHistory: Int = getColumnIndexOrThrow(_stmt, "fullHistory")
      val _result: NoSalesDailySnapshot?
      if (_stmt.step()) {
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpStore: String
        _tmpStore = _stmt.getText(_columnIndexOfStore)
        val _tmpGeneration: String?
        if (_stmt.isNull(_columnIndexOfGeneration)) {
          _tmpGeneration = null
        } else {
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
        }
        val _tmpSynchronizedAt: Long
        _tmpSynchronizedAt = _stmt.getLong(_columnIndexOfSynchronizedAt)
        val _tmpHasSourceRows: Boolean
        val _tmp: Int
        // The integer is narrowed to Int and compared with zero: 1 gives true, 0 gives false, and
        // any other non-zero value also gives true.
        _tmp = _stmt.getLong(_columnIndexOfHasSourceRows).toInt()
        _tmpHasSourceRows = _tmp != 0
        val _tmpFullHistory: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfFullHistory).toInt()
        _tmpFullHistory = _tmp_1 != 0
        _result = NoSalesDailySnapshot(_tmpScope,_tmpStore,_tmpGeneration,_tmpSynchronizedAt,_tmpHasSourceRows,_tmpFullHistory)
      } else {
        _result = null
      }
      _result
    } finally {
      // Closing in finally releases the statement even when a bind or a column lookup throws.
      _stmt.close()
    }
  }

  /**
   * Tells whether any of the given stores has a snapshot in this scope marked with hasSourceRows.
   * The SQL is built per call with one placeholder per store. For stores ["A","B"] it reads `store
   * IN (?,?)`, with the scope at index 1, "A" at 2 and "B" at 3. For an empty list the IN list is
   * empty, which SQLite treats as matching nothing, so the result is false.
   */
  public override suspend fun hasSalesSource(scope: String, stores: List<String>): Boolean {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT EXISTS (SELECT 1 FROM no_sales_daily_snapshot\n")
    _stringBuilder.append("            WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND hasSourceRows = 1)")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Store values start at index 2 because index 1 holds the scope placeholder, which comes
        // first in the text.
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Boolean
        // SELECT EXISTS always yields one row holding 0 or 1, so the else branch is only a
        // fallback.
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
  }

  /**
   * Returns every sale row of one store in the scope whose day lies between start and end, with
   * both ends included. Day is bound and compared as text, so the range holds only if start, end
   * and the stored days use a format that sorts correctly as strings. No matches give an empty
   * list.
   */
  public override suspend fun read(
    scope: String,
    store: String,
    start: String,
    end: String,
  ): List<NoSalesDailySale> {
    val _sql: String =
        "SELECT * FROM no_sales_daily_sale WHERE scope = ? AND store = ? AND day BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, start)
        _argIndex = 4
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        // Every matching row is mapped and collected, in the order the database returns them,
        // since the SQL sets no ORDER BY.
        while (_stmt.step()) {
          val _item: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like read, but keeps only products that no_sales_products lists for the same scope and
   * reportStore. The sales themselves come from store, so the product list of one store can filter
   * the sales of another.
   */
  public override suspend fun readReportProducts(
    scope: String,
    store: String,
    reportStore: String,
    start: String,
    end: String,
  ): List<NoSalesDailySale> {
    val _sql: String =
        """
        |
        |        SELECT * FROM no_sales_daily_sale WHERE scope = ? AND store = ? AND day BETWEEN ? AND ?
        |            AND productId IN (SELECT productId FROM no_sales_products WHERE scope = ? AND store = ?)
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, start)
        _argIndex = 4
        _stmt.bindText(_argIndex, end)
        _argIndex = 5
        // The scope is bound a second time because the subquery has its own scope placeholder at
        // index 5.
        _stmt.bindText(_argIndex, scope)
        _argIndex = 6
        // reportStore fills only the subquery's store placeholder; the outer store filter at index
        // 2 uses store.
        _stmt.bindText(_argIndex, reportStore)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sales for any of several stores and several products within an inclusive day range.
   * Placeholders are laid out as scope, stores, products, start, end. With 2 stores and 3
   * products: scope 1, stores 2–3, products 4–6, start 7 (2+2+3), end 8 (3+2+3). An empty list of
   * either kind yields no rows.
   */
  public override suspend fun reportSales(
    scope: String,
    stores: List<String>,
    products: List<String>,
    start: String,
    end: String,
  ): List<NoSalesDailySale> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM no_sales_daily_sale WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND productId IN (")
    val _inputSize_1: Int = products.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append(" AND day BETWEEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The next index is computed from the list size rather than read from the loop counter.
        // Both give the same value, so the two must stay in step if the SQL changes.
        _argIndex = 2 + _inputSize
        for (_item_1: String in products) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        _argIndex = 2 + _inputSize + _inputSize_1
        _stmt.bindText(_argIndex, start)
        _argIndex = 3 + _inputSize + _inputSize_1
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_2 = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the (store, product) pairs from stock_actualization_state that have a non-null ssr, for
   * the given stores, limited to products that no_sales_products lists for scope and reportStore.
   * The outer scope placeholder is bound to catalogScope, while scope goes only to the subquery.
   * With 2 stores: catalogScope 1, stores 2–3, scope 4, reportStore 5.
   */
  public override suspend fun reportStorePairs(
    scope: String,
    catalogScope: String,
    reportStore: String,
    stores: List<String>,
  ): List<NoSalesPositionId> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT store, productId AS product FROM stock_actualization_state\n")
    _stringBuilder.append("        WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND ssr IS NOT NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND productId IN (SELECT productId FROM no_sales_products WHERE scope = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND store = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is the outer `scope = ?` on stock_actualization_state, so it takes
        // catalogScope, not the scope parameter.
        _stmt.bindText(_argIndex, catalogScope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, reportStore)
        // The SELECT names its two columns explicitly, so they are read by fixed position: store
        // at 0, and the productId alias product at 1.
        val _columnIndexOfStore: Int = 0
        val _columnIndexOfProduct: Int = 1
        val _result: MutableList<NoSalesPositionId> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: NoSalesPositionId
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          _item_1 = NoSalesPositionId(_tmpStore,_tmpProduct)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pairs as reportStorePairs, but the products come from the given list instead of a
   * subquery. Placeholders run catalogScope, then the stores, then the products. With 2 stores and
   * 2 products: 1, 2–3, 4–5. An empty list of either kind yields no pairs.
   */
  public override suspend fun reportStorePairsForProducts(
    catalogScope: String,
    stores: List<String>,
    products: List<String>,
  ): List<NoSalesPositionId> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT store, productId AS product FROM stock_actualization_state\n")
    _stringBuilder.append("        WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append(" AND productId IN (")
    val _inputSize_1: Int = products.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(") AND ssr IS NOT NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, catalogScope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        for (_item_1: String in products) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _columnIndexOfStore: Int = 0
        val _columnIndexOfProduct: Int = 1
        val _result: MutableList<NoSalesPositionId> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: NoSalesPositionId
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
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
   * Sales of one product across several stores within an inclusive day range. Unlike the other
   * list queries, the product is bound at index 2, before the stores. With 3 stores: scope 1,
   * product 2, stores 3–5, start 6 (3+3), end 7 (4+3).
   */
  public override suspend fun readProduct(
    scope: String,
    stores: List<String>,
    product: String,
    start: String,
    end: String,
  ): List<NoSalesDailySale> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM no_sales_daily_sale WHERE scope = ? AND productId = ?\n")
    _stringBuilder.append("            AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append(" AND day BETWEEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, product)
        _argIndex = 3
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The offset is 3 here, not 2, because the product placeholder comes before the store
        // list.
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, start)
        _argIndex = 4 + _inputSize
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_1 = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sales of the listed products in the scope, from every store, within an inclusive day range.
   * With 2 products: scope 1, products 2–3, start 4, end 5. An empty product list yields no rows.
   */
  public override suspend fun readProducts(
    scope: String,
    products: List<String>,
    start: String,
    end: String,
  ): List<NoSalesDailySale> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM no_sales_daily_sale WHERE scope = ? AND productId IN (")
    val _inputSize: Int = products.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND day BETWEEN ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in products) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        _stmt.bindText(_argIndex, start)
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_1 = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sales for the given stores and products from start onward, with no upper day bound, so all
   * rows on or after start are returned. With 2 stores and 2 products: scope 1, stores 2–3,
   * products 4–5, start 6 (2+2+2).
   */
  public override suspend fun readArchiveProducts(
    scope: String,
    stores: List<String>,
    products: List<String>,
    start: String,
  ): List<NoSalesDailySale> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM no_sales_daily_sale\n")
    _stringBuilder.append("        WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND productId IN (")
    val _inputSize_1: Int = products.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append(" AND day >= ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        for (_item_1: String in products) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        _argIndex = 2 + _inputSize + _inputSize_1
        _stmt.bindText(_argIndex, start)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<NoSalesDailySale> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: NoSalesDailySale
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_2 = NoSalesDailySale(_tmpScope,_tmpStore,_tmpDay,_tmpProductId,_tmpQuantity)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stores from the given list whose snapshot in this scope has hasSourceRows set. The
   * result holds one entry per matching snapshot row, in database order, and is empty for an empty
   * list or when nothing matches. Unlike hasSalesSource, it names the stores instead of returning
   * only a yes or no.
   */
  public override suspend fun archiveStoresWithSales(scope: String, stores: List<String>):
      List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT store FROM no_sales_daily_snapshot WHERE scope = ? AND store IN (")
    val _inputSize: Int = stores.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND hasSourceRows = 1")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in stores) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all sale rows of one store in the scope, inside a transaction. Snapshot rows are left
   * untouched, so hasSalesSource and archiveStoresWithSales still see this store's snapshot.
   */
  public override suspend fun clearStore(scope: String, store: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM no_sales_daily_sale WHERE scope = ? AND store = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, store)
      // A DELETE returns no rows; a single step executes it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every sale row of the scope but keeps the snapshots. Clearing both tables needs this
   * call and clearAllSnapshots, and the two run in separate transactions.
   */
  public override suspend fun clearAllSales(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM no_sales_daily_sale WHERE scope = ?"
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
   * Deletes every snapshot of the scope. After this, snapshot() returns null and hasSalesSource
   * returns false for that scope until new snapshots are written.
   */
  public override suspend fun clearAllSnapshots(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM no_sales_daily_snapshot WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every field is bound and read directly as text, double or integer, with no
     * type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
