/*
 * Room DAO for a local cache of no-sales products, whose rows carry a scope and store, and a
 * separate index table holding one optional generation string per scope and store. Writes run
 * through performSuspending inside a write transaction, either through the two insert adapters or
 * by preparing a DELETE or UPDATE. Reads prepare a SELECT in read-only mode without a transaction.
 * Each prepared statement is bound by position, stepped, and closed in a finally block. Reads find
 * column positions by name, turn NULL columns into Kotlin nulls, and build NoSalesProduct or
 * NoSalesProductIndex values.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class NoSalesProductsDao_Impl(
  private val db: RoomDatabase,
) : NoSalesProductsDao {
  /**
   * OR ABORT makes a conflicting row fail the statement instead of replacing the stored row, so
   * rewriting rows that already exist depends on deleting them first, for example with
   * clearProducts.
   */
  private val insertProductAdapter: EntityInsertAdapter<NoSalesProduct> = object :
      EntityInsertAdapter<NoSalesProduct>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `no_sales_products` (`scope`,`store`,`productId`,`stock`,`salePrice`,`ssr`,`status`,`receiptDate`,`receiptQuantity`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Placeholders 1 to 9 follow the column list in createQuery, so the order of these binds must
    // match it. Each nullable field binds SQL NULL when it is null.
    protected override fun bind(statement: SQLiteStatement, entity: NoSalesProduct) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.store)
      statement.bindText(3, entity.productId)
      val _tmpStock = entity.stock
      if (_tmpStock == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpStock)
      }
      val _tmpSalePrice = entity.salePrice
      if (_tmpSalePrice == null) {
        statement.bindNull(5)
      } else {
        statement.bindDouble(5, _tmpSalePrice)
      }
      val _tmpSsr = entity.ssr
      if (_tmpSsr == null) {
        statement.bindNull(6)
      } else {
        statement.bindDouble(6, _tmpSsr)
      }
      val _tmpStatus = entity.status
      if (_tmpStatus == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpStatus)
      }
      val _tmpReceiptDate = entity.receiptDate
      if (_tmpReceiptDate == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpReceiptDate)
      }
      val _tmpReceiptQuantity = entity.receiptQuantity
      if (_tmpReceiptQuantity == null) {
        statement.bindNull(9)
      } else {
        statement.bindDouble(9, _tmpReceiptQuantity)
      }
    }
  }

  /**
   * OR REPLACE deletes any row that conflicts on a unique key and inserts the new one, so
   * writeIndex can overwrite an earlier generation without calling clearIndex first.
   */
  private val insertIndexAdapter: EntityInsertAdapter<NoSalesProductIndex> = object :
      EntityInsertAdapter<NoSalesProductIndex>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `no_sales_product_index` (`scope`,`store`,`generation`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: NoSalesProductIndex) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.store)
      // A null generation is stored as SQL NULL, and index() reads it back as null.
      val _tmpGeneration = entity.generation
      if (_tmpGeneration == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpGeneration)
      }
    }
  }

  /**
   * The whole list is inserted in one write transaction, so if one row aborts, the exception rolls
   * back the rows before it in the same call.
   */
  public override suspend fun insertProducts(products: List<NoSalesProduct>): Unit = performSuspending(db, false, true) { _connection ->
    insertProductAdapter.insert(_connection, products)
  }

  public override suspend fun writeIndex(index: NoSalesProductIndex): Unit = performSuspending(db, false, true) { _connection ->
    insertIndexAdapter.insert(_connection, index)
  }

  /**
   * Returns every row for the scope and store, or an empty list if there are none. There is no
   * ORDER BY, so callers must not rely on row order.
   */
  public override suspend fun products(scope: String, store: String): List<NoSalesProduct> {
    val _sql: String = "SELECT * FROM no_sales_products WHERE scope = ? AND store = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        // Positions are looked up by column name once, before any row is stepped, so the mapping
        // does not depend on the column order of SELECT *.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSalePrice: Int = getColumnIndexOrThrow(_stmt, "salePrice")
        val _columnIndexOfSsr: Int = getColumnIndexOrThrow(_stmt, "ssr")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
        val _columnIndexOfReceiptQuantity: Int = getColumnIndexOrThrow(_stmt, "receiptQuantity")
        val _result: MutableList<NoSalesProduct> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoSalesProduct
          val _tmpScope: String
          // Scope, store and productId are read without a null check, as non-null Strings.
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpStock: Double?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          }
          val _tmpSalePrice: Double?
          if (_stmt.isNull(_columnIndexOfSalePrice)) {
            _tmpSalePrice = null
          } else {
            _tmpSalePrice = _stmt.getDouble(_columnIndexOfSalePrice)
          }
          val _tmpSsr: Double?
          if (_stmt.isNull(_columnIndexOfSsr)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(_columnIndexOfSsr)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpReceiptDate: String?
          if (_stmt.isNull(_columnIndexOfReceiptDate)) {
            _tmpReceiptDate = null
          } else {
            _tmpReceiptDate = _stmt.getText(_columnIndexOfReceiptDate)
          }
          val _tmpReceiptQuantity: Double?
          if (_stmt.isNull(_columnIndexOfReceiptQuantity)) {
            _tmpReceiptQuantity = null
          } else {
            _tmpReceiptQuantity = _stmt.getDouble(_columnIndexOfReceiptQuantity)
          }
          _item =
              NoSalesProduct(_tmpScope,_tmpStore,_tmpProductId,_tmpStock,_tmpSalePrice,_tmpSsr,_tmpStatus,_tmpReceiptDate,_tmpReceiptQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single product by scope, store and productId, or returns null when there is no
   * match.
   */
  public override suspend fun product(
    scope: String,
    store: String,
    product: String,
  ): NoSalesProduct? {
    val _sql: String =
        "SELECT * FROM no_sales_products WHERE scope = ? AND store = ? AND productId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, product)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSalePrice: Int = getColumnIndexOrThrow(_stmt, "salePrice")
        val _columnIndexOfSsr: Int = getColumnIndexOrThrow(_stmt, "ssr")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
        val _columnIndexOfReceiptQuantity: Int = getColumnIndexOrThrow(_stmt, "receiptQuantity")
        val _result: NoSalesProduct?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpStock: Double?
          if (_stmt.isNull(_columnIndexOfStock)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          }
          val _tmpSalePrice: Double?
          if (_stmt.isNull(_columnIndexOfSalePrice)) {
            _tmpSalePrice = null
          } else {
            _tmpSalePrice = _stmt.getDouble(_columnIndexOfSalePrice)
          }
          val _tmpSsr: Double?
          if (_stmt.isNull(_columnIndexOfSsr)) {
            _tmpSsr = null
          } else {
            _tmpSsr = _stmt.getDouble(_columnIndexOfSsr)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpReceiptDate: String?
          if (_stmt.isNull(_columnIndexOfReceiptDate)) {
            _tmpReceiptDate = null
          } else {
            _tmpReceiptDate = _stmt.getText(_columnIndexOfReceiptDate)
          }
          val _tmpReceiptQuantity: Double?
          if (_stmt.isNull(_columnIndexOfReceiptQuantity)) {
            _tmpReceiptQuantity = null
          } else {
            _tmpReceiptQuantity = _stmt.getDouble(_columnIndexOfReceiptQuantity)
          }
          _result =
              NoSalesProduct(_tmpScope,_tmpStore,_tmpProductId,_tmpStock,_tmpSalePrice,_tmpSsr,_tmpStatus,_tmpReceiptDate,_tmpReceiptQuantity)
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
   * Returns the index row for the scope and store, or null when none has been written.
   */
  public override suspend fun index(scope: String, store: String): NoSalesProductIndex? {
    val _sql: String = "SELECT * FROM no_sales_product_index WHERE scope = ? AND store = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _result: NoSalesProductIndex?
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
          // Generation may be null even when the row exists, so a null result and a null
          // generation mean different things.
          _result = NoSalesProductIndex(_tmpScope,_tmpStore,_tmpGeneration)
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
   * Deletes every product row for the scope and store in a write transaction. When no rows match,
   * it does nothing and raises no error.
   */
  public override suspend fun clearProducts(scope: String, store: String): Unit {
    val _sql: String = "DELETE FROM no_sales_products WHERE scope = ? AND store = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        // One step runs the DELETE; a write statement returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the index row, leaving products untouched, so clearing a cached scope and store
   * needs both this and clearProducts.
   */
  public override suspend fun clearIndex(scope: String, store: String): Unit {
    val _sql: String = "DELETE FROM no_sales_product_index WHERE scope = ? AND store = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Columns whose flag is false are set to NULL; receiptQuantity is kept only if both it and receiptDate are kept.
  public override suspend fun hideMetrics(
    scope: String,
    salePrice: Boolean,
    ssr: Boolean,
    status: Boolean,
    receiptDate: Boolean,
    receiptQuantity: Boolean,
  ): Unit {
    // A CASE with no ELSE yields NULL when its condition is false. For example, with salePrice
    // false and ssr true, salePrice becomes NULL and ssr keeps its value. The WHERE clause filters
    // only on scope, so the update reaches rows of every store in that scope.
    val _sql: String = """
        |
        |        UPDATE no_sales_products SET
        |            salePrice = CASE WHEN ? THEN salePrice END,
        |            ssr = CASE WHEN ? THEN ssr END,
        |            status = CASE WHEN ? THEN status END,
        |            receiptDate = CASE WHEN ? THEN receiptDate END,
        |            receiptQuantity = CASE WHEN ? AND ? THEN receiptQuantity END
        |        WHERE scope = ?
        |    
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite has no boolean type, so each flag is bound as 1 or 0, and CASE WHEN 0 counts as
        // false.
        val _tmp: Int = if (salePrice) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (ssr) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        val _tmp_2: Int = if (status) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 4
        val _tmp_3: Int = if (receiptDate) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_3.toLong())
        _argIndex = 5
        val _tmp_4: Int = if (receiptQuantity) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_4.toLong())
        // receiptDate is bound a second time to fill the second placeholder of "? AND ?". With
        // receiptDate true and receiptQuantity false, the binds are 1 and 0, so receiptQuantity
        // becomes NULL.
        _argIndex = 6
        val _tmp_5: Int = if (receiptDate) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_5.toLong())
        // Scope fills the seventh and last placeholder, in the WHERE clause.
        _argIndex = 7
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column maps straight to String, Double or null.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
