/*
 * Stores and reads two kinds of rows in SQLite: per-scope product records in product_snapshot, and
 * one synchronisation record per scope in catalog_sync_state. Rows are turned into CatalogProduct
 * and CatalogStamp objects and back. Writes either go through the two insert adapters built once
 * in init, or run fixed UPDATE and DELETE statements inside a write transaction. Reads prepare a
 * statement, bind scope first and any list items after it, then step through the rows and rebuild
 * objects column by column. Every statement is closed in a finally block. Each method with a scope
 * parameter filters by it, so scopes share tables but never each other's rows; search, count and
 * facet instead run whatever SQL the caller builds.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery.Companion.copyFrom
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass

/**
 * NAME_SHADOWING is suppressed because the constructor parameter and the field it is stored in are
 * both called __db.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
class ProductCatalogDao_Impl(
  __db: RoomDatabase,
) : ProductCatalogDao {
  /**
   * Every method hands this database to performSuspending or performBlocking, which lend a
   * connection only for the duration of the lambda. No statement or connection outlives a single
   * call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every writeStamp call. It holds only SQL text and binding
   * logic, not a connection, so concurrent calls can share it.
   */
  private val __insertAdapterOfCatalogStamp: EntityInsertAdapter<CatalogStamp>

  /**
   * Unlike the stamp adapter, this one uses INSERT OR ABORT. A product that collides with an
   * existing row on a unique or primary-key constraint raises an error instead of silently
   * replacing the stored row.
   */
  private val __insertAdapterOfCatalogProduct: EntityInsertAdapter<CatalogProduct>
  /**
   * Only fields are assigned here. The adapters do not touch the database until insert is called,
   * so the order of these assignments does not matter.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogStamp = object : EntityInsertAdapter<CatalogStamp>() {
      // The column list fixes the bind indices used in bind below: scope is 1, generation 2,
      // synchronizedAt 3, and the three included flags 4, 5 and 6. Adding or reordering a column
      // means changing both places together.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `catalog_sync_state` (`scope`,`generation`,`synchronizedAt`,`priceIncluded`,`quantityIncluded`,`minimumIncluded`) VALUES (?,?,?,?,?,?)"

      // Nullable values are written as SQL NULL rather than a default, so stamp() can read back
      // exactly the same nulls that were written.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogStamp) {
        statement.bindText(1, entity.scope)
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpGeneration)
        }
        statement.bindLong(3, entity.synchronizedAt)
        // A nullable Boolean is stored as three states: true binds 1, false binds 0, and null
        // binds NULL. For example, priceIncluded = false is stored as 0 and comes back from
        // stamp() as false, while null comes back as null.
        val _tmp: Int? = entity.priceIncluded?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmp_1: Int? = entity.quantityIncluded?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_1.toLong())
        }
        val _tmp_2: Int? = entity.minimumIncluded?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_2.toLong())
        }
      }
    }
    this.__insertAdapterOfCatalogProduct = object : EntityInsertAdapter<CatalogProduct>() {
      // There are twenty-four columns, and bind uses indices 1 to 24 in exactly this order. A new
      // CatalogProduct property needs a placeholder here, a bind index below, and a matching read
      // in each query method and in the row converter at the end of the class.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `product_snapshot` (`scope`,`id`,`name`,`barcode`,`sku`,`category`,`subgroup1`,`subgroup2`,`unit`,`imageUrl`,`version`,`active`,`sortName`,`searchText`,`exactBarcodes`,`basePrice`,`manager`,`baseQuantity`,`description`,`cluster`,`baseMinimum`,`createdAt`,`updatedAt`,`lastModifiedBy`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Seven properties are bound with bindText and no null check: scope, id, name, barcode,
      // sortName, searchText and exactBarcodes. Every other column except active goes through a
      // null check and may be stored as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogProduct) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.barcode)
        val _tmpSku: String? = entity.sku
        if (_tmpSku == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSku)
        }
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCategory)
        }
        val _tmpSubgroup1: String? = entity.subgroup1
        if (_tmpSubgroup1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSubgroup1)
        }
        val _tmpSubgroup2: String? = entity.subgroup2
        if (_tmpSubgroup2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSubgroup2)
        }
        val _tmpUnit: String? = entity.unit
        if (_tmpUnit == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUnit)
        }
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpImageUrl)
        }
        // A missing version is kept as NULL rather than being turned into 0. Readers can therefore
        // tell "no version" apart from version zero.
        val _tmpVersion: Long? = entity.version
        if (_tmpVersion == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpVersion)
        }
        // active is never NULL: true is stored as 1 and false as 0. The activeProduct,
        // activeProducts, subgroup and subgroups queries match only rows whose stored value is 1.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindText(13, entity.sortName)
        statement.bindText(14, entity.searchText)
        statement.bindText(15, entity.exactBarcodes)
        // The three Double columns keep NULL distinct from 0.0. This matters because basePrices
        // and the clearBase... methods select rows by IS NOT NULL, so a price of 0.0 still counts
        // as present.
        val _tmpBasePrice: Double? = entity.basePrice
        if (_tmpBasePrice == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpBasePrice)
        }
        val _tmpManager: String? = entity.manager
        if (_tmpManager == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpManager)
        }
        val _tmpBaseQuantity: Double? = entity.baseQuantity
        if (_tmpBaseQuantity == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpBaseQuantity)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpDescription)
        }
        val _tmpCluster: String? = entity.cluster
        if (_tmpCluster == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpCluster)
        }
        val _tmpBaseMinimum: Double? = entity.baseMinimum
        if (_tmpBaseMinimum == null) {
          statement.bindNull(21)
        } else {
          statement.bindDouble(21, _tmpBaseMinimum)
        }
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpUpdatedAt)
        }
        val _tmpLastModifiedBy: String? = entity.lastModifiedBy
        if (_tmpLastModifiedBy == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpLastModifiedBy)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction; the arguments false and true mean not
   * read-only and in a transaction. Because of OR REPLACE, writing a stamp that conflicts with a
   * stored row overwrites it, so repeated writes for one scope do not fail.
   */
  public override suspend fun writeStamp(stamp: CatalogStamp): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCatalogStamp.insert(_connection, stamp)
  }

  /**
   * This is the only write that blocks the calling thread instead of suspending. The whole list is
   * inserted in one transaction. If any row aborts on a conflict, the exception leaves the
   * transaction block, and the rows this call already inserted are rolled back with it. An empty
   * list inserts nothing.
   */
  public override fun insertBatch(products: List<CatalogProduct>): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfCatalogProduct.insert(_connection, products)
  }

  /**
   * Returns two numbers for one scope. For example, rows whose cluster is 'A', '' and NULL give
   * total 3 and clustered 1, because NULLIF turns '' into NULL and COUNT(expr) skips NULLs.
   */
  public override suspend fun clusterCounts(scope: String): CatalogClusterCounts =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT COUNT(*) AS total, COUNT(NULLIF(cluster, '')) AS clustered FROM product_snapshot WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      val _result: CatalogClusterCounts
      // An aggregate without GROUP BY always yields exactly one row, even when the scope has no
      // products; in that case both counts are 0. The error branch is reached only if that row is
      // missing.
      if (_stmt.step()) {
        val _tmpTotal: Int
        // COUNT returns a 64-bit value, and toInt keeps only the low 32 bits. The result is exact
        // only while the counts fit in an Int.
        _tmpTotal = _stmt.getLong(0).toInt()
        val _tmpClustered: Int
        _tmpClustered = _stmt.getLong(1).toInt()
        _result = CatalogClusterCounts(_tmpTotal,_tmpClustered)
      } else {
        error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.bravilia.aa.nativeapp.CatalogClusterCounts'.")
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts how many of the given ids exist in the scope with a NULL or empty cluster. This is the
   * same condition clusterCounts excludes, but restricted to a list. Unknown ids are not counted,
   * and neither are ids that belong to another scope. A duplicated id counts once, because IN
   * matches each row at most once.
   */
  public override suspend fun unassignedClusterCount(scope: String, ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL text depends on ids.size, so it is built before a connection is taken. For example,
    // ids [a, b, c] produce "... id IN (?,?,?) AND (cluster IS NULL OR cluster = '')".
    _stringBuilder.append("SELECT COUNT(*) FROM product_snapshot WHERE scope = ? AND id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas. An empty list produces "IN ()",
    // which SQLite treats as an empty set, so the count is 0. The total number of parameters,
    // ids.size plus one, must stay within SQLite's limit on bound variables.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND (cluster IS NULL OR cluster = '')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // scope occupies parameter 1, so the ids are bound from 2 onwards in list order. This
        // matches the placeholders in the text: for [a, b], index 2 gets a and index 3 gets b.
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // A COUNT query always returns a row, so the fallback of 0 only covers a result with no
        // rows at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when the product does not exist and when it exists but is inactive; callers
   * cannot tell the two apart. The filter active = 1 matches only a stored 1, although rows are
   * decoded as true for any nonzero value.
   */
  public override suspend fun activeProduct(scope: String, id: String): CatalogProduct? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM product_snapshot WHERE scope = ? AND id = ? AND active = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // SELECT * returns columns in table order, so each index is looked up by name once, before
      // stepping. getColumnIndexOrThrow fails the call if a column is missing, which ties this
      // code to the table schema.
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
      val _result: CatalogProduct?
      if (_stmt.step()) {
        val _tmpScope: String
        // Non-null properties are read with getText and no isNull check. This relies on the insert
        // adapter always binding text for them.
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
        // version is read as a Long only when the column is not NULL, mirroring how it is bound on
        // insert.
        val _tmpVersion: Long?
        if (_stmt.isNull(_columnIndexOfVersion)) {
          _tmpVersion = null
        } else {
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        // Any nonzero integer decodes as true. Given the WHERE clause, a row returned here always
        // has active = true.
        _tmpActive = _tmp != 0
        val _tmpSortName: String
        _tmpSortName = _stmt.getText(_columnIndexOfSortName)
        val _tmpSearchText: String
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
        val _tmpExactBarcodes: String
        _tmpExactBarcodes = _stmt.getText(_columnIndexOfExactBarcodes)
        // The isNull check keeps a missing price as null rather than getDouble's numeric reading
        // of NULL.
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
        // The arguments are positional and follow the entity's constructor order. Reordering
        // CatalogProduct's parameters means updating this call and every other construction like
        // it.
        _result =
            CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fetches several active products in one query. There is no ORDER BY, so the rows do not follow
   * the order of ids. Ids that are unknown, inactive or in another scope are left out, so the
   * result can be shorter than the input. An empty list yields an empty result.
   */
  public override suspend fun activeProducts(scope: String, ids: List<String>): List<CatalogProduct> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM product_snapshot WHERE scope = ? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND active = 1")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column indices depend only on the shape of the result, not on the bound values. They are
        // resolved once here and reused for every row in the loop.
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
        val _result: MutableList<CatalogProduct> = mutableListOf()
        // Each call to step advances to the next row, and the loop ends when it returns false. No
        // matches gives an empty list, never null.
        while (_stmt.step()) {
          val _item_1: CatalogProduct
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
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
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
          _item_1 =
              CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the active products whose subgroup2 equals name. A row with a NULL subgroup2 never
   * matches. Ordering by sortName and then id makes the order deterministic: two products with the
   * same sortName always appear by ascending id.
   */
  public override suspend fun subgroup(scope: String, name: String): List<CatalogProduct> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM product_snapshot WHERE scope = ? AND subgroup2 = ? AND active = 1 ORDER BY sortName, id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, name)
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
      val _result: MutableList<CatalogProduct> = mutableListOf()
      // Rows are appended in the order the ORDER BY delivers, so the list is already sorted for
      // the caller.
      while (_stmt.step()) {
        val _item: CatalogProduct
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
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        // Always true here, because only rows with active = 1 pass the query.
        _tmpActive = _tmp != 0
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
        _item =
            CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list form of subgroup. Unlike the single-name query it has no ORDER BY, so the result
   * order is unspecified and products from different subgroups may be interleaved. An empty names
   * list produces "IN ()" and therefore an empty result.
   */
  public override suspend fun subgroups(scope: String, names: List<String>): List<CatalogProduct> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // active = 1 comes before the IN list because the list must be the last part of the text. Only
    // the closing parenthesis is appended after the placeholders.
    _stringBuilder.append("SELECT * FROM product_snapshot WHERE scope = ? AND active = 1 AND subgroup2 IN (")
    val _inputSize: Int = names.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // Subgroup names are bound from index 2 in list order, after scope at index 1. Duplicate
        // names do not duplicate products.
        for (_item: String in names) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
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
        val _result: MutableList<CatalogProduct> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogProduct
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
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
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
          _item_1 =
              CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the synchronisation record for a scope, or null when none has been written or
   * clearStamp removed it. Only the first matching row is read.
   */
  public override suspend fun stamp(scope: String): CatalogStamp? = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM catalog_sync_state WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfSynchronizedAt: Int = getColumnIndexOrThrow(_stmt, "synchronizedAt")
      val _columnIndexOfPriceIncluded: Int = getColumnIndexOrThrow(_stmt, "priceIncluded")
      val _columnIndexOfQuantityIncluded: Int = getColumnIndexOrThrow(_stmt, "quantityIncluded")
      val _columnIndexOfMinimumIncluded: Int = getColumnIndexOrThrow(_stmt, "minimumIncluded")
      val _result: CatalogStamp?
      if (_stmt.step()) {
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpGeneration: String?
        if (_stmt.isNull(_columnIndexOfGeneration)) {
          _tmpGeneration = null
        } else {
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
        }
        val _tmpSynchronizedAt: Long
        // synchronizedAt is non-null and read as a plain Long, with no conversion applied.
        _tmpSynchronizedAt = _stmt.getLong(_columnIndexOfSynchronizedAt)
        // Decodes the tri-state flag: NULL gives null, 0 gives false, and any other integer gives
        // true. A value written as true by writeStamp is stored as 1 and comes back as true.
        val _tmpPriceIncluded: Boolean?
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfPriceIncluded)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfPriceIncluded).toInt()
        }
        _tmpPriceIncluded = _tmp?.let { it != 0 }
        val _tmpQuantityIncluded: Boolean?
        val _tmp_1: Int?
        if (_stmt.isNull(_columnIndexOfQuantityIncluded)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfQuantityIncluded).toInt()
        }
        _tmpQuantityIncluded = _tmp_1?.let { it != 0 }
        val _tmpMinimumIncluded: Boolean?
        val _tmp_2: Int?
        if (_stmt.isNull(_columnIndexOfMinimumIncluded)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfMinimumIncluded).toInt()
        }
        _tmpMinimumIncluded = _tmp_2?.let { it != 0 }
        _result =
            CatalogStamp(_tmpScope,_tmpGeneration,_tmpSynchronizedAt,_tmpPriceIncluded,_tmpQuantityIncluded,_tmpMinimumIncluded)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns only id and price pairs where a price is stored. Ids with a NULL price, unknown ids
   * and ids from other scopes are omitted, and there is no ORDER BY. Callers should therefore
   * match results by id, not by position.
   */
  public override suspend fun basePrices(scope: String, ids: List<String>): List<CatalogBasePrice> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id, basePrice FROM product_snapshot WHERE scope = ? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND basePrice IS NOT NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<CatalogBasePrice> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogBasePrice
          val _tmpId: String
          // Columns are read by position, and 0 and 1 follow the select list "id, basePrice".
          // Changing that list means changing these indices.
          _tmpId = _stmt.getText(0)
          val _tmpBasePrice: Double
          // The price is read without an isNull check because the WHERE clause already excludes
          // NULL prices.
          _tmpBasePrice = _stmt.getDouble(1)
          _item_1 = CatalogBasePrice(_tmpId,_tmpBasePrice)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the cluster of one product. The bind order is cluster, scope, id, which matches the
   * placeholder order in the SQL. If no row matches, the update changes nothing and raises no
   * error; the Unit result gives the caller no way to detect that.
   */
  public override suspend fun saveCluster(
    scope: String,
    id: String,
    cluster: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE product_snapshot SET cluster = ? WHERE scope = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, cluster)
      _argIndex = 2
      _stmt.bindText(_argIndex, scope)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // Running step once executes the UPDATE. It returns no rows, so its result is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every product row of the scope. The stamp row in catalog_sync_state is left alone, and
   * each clear method runs in its own transaction. Clearing products and the stamp together is
   * therefore two separate commits, not one.
   */
  public override suspend fun clearProducts(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM product_snapshot WHERE scope = ?"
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
   * Sets every price in the scope to NULL. The IS NOT NULL condition limits the write to rows that
   * actually change. Afterwards, basePrices returns an empty list for this scope.
   */
  public override suspend fun clearBasePrices(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String =
        "UPDATE product_snapshot SET basePrice = NULL WHERE scope = ? AND basePrice IS NOT NULL"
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
   * The same pattern as clearBasePrices, applied to baseQuantity. Product rows and their other
   * columns stay in place.
   */
  public override suspend fun clearBaseQuantities(scope: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE product_snapshot SET baseQuantity = NULL WHERE scope = ? AND baseQuantity IS NOT NULL"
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
   * The same pattern again, for baseMinimum. After both calls, one scope can have cleared minimums
   * while its prices remain stored.
   */
  public override suspend fun clearBaseMinimums(scope: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE product_snapshot SET baseMinimum = NULL WHERE scope = ? AND baseMinimum IS NOT NULL"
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
   * Removes the scope's synchronisation record, so that stamp(scope) returns null afterwards.
   * Product rows are untouched.
   */
  public override suspend fun clearStamp(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM catalog_sync_state WHERE scope = ?"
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
   * Runs a caller-built query and decodes each row by column name. The SQL therefore decides which
   * columns are present: it may omit optional columns, but not the seven required text columns.
   */
  public override suspend fun search(query: SupportSQLiteQuery): List<CatalogProduct> {
    // copyFrom captures the caller's SQL text and bound arguments. Those captured arguments are
    // replayed onto a statement prepared on the borrowed connection.
    val _internalQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The caller's arguments must be applied before the first step. Without this call,
        // placeholders in the caller's SQL would run with no values bound.
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<CatalogProduct> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogProduct
          // The converter looks up column indices again for each row, because it is written to
          // accept any projection the caller chose.
          _item = __entityStatementConverter_comBraviliaAaNativeappCatalogProduct(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the integer in the first column of the first row, or 0 when the query yields no rows.
   * The caller's SQL must put the count in column 0; other rows and columns are ignored.
   */
  public override suspend fun count(query: SupportSQLiteQuery): Int {
    val _internalQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the first column of every row as text. Whether values are distinct or sorted depends
   * entirely on the caller's SQL.
   */
  public override suspend fun facet(query: SupportSQLiteQuery): List<String> {
    val _internalQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // getText is called without an isNull check, so this relies on the caller's query not
          // returning NULL in column 0.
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
   * Decodes one row of a caller-chosen shape. getColumnIndex returns -1 for an absent column. Each
   * of the seven required text columns raises an error when absent, each nullable property becomes
   * null, and active becomes false.
   */
  private fun __entityStatementConverter_comBraviliaAaNativeappCatalogProduct(stmt: SQLiteStatement):
      CatalogProduct {
    val _cursorIndexOfScope: Int = getColumnIndex(stmt, "scope")
    val _cursorIndexOfId: Int = getColumnIndex(stmt, "id")
    val _cursorIndexOfName: Int = getColumnIndex(stmt, "name")
    val _cursorIndexOfBarcode: Int = getColumnIndex(stmt, "barcode")
    val _cursorIndexOfSku: Int = getColumnIndex(stmt, "sku")
    val _cursorIndexOfCategory: Int = getColumnIndex(stmt, "category")
    val _cursorIndexOfSubgroup1: Int = getColumnIndex(stmt, "subgroup1")
    val _cursorIndexOfSubgroup2: Int = getColumnIndex(stmt, "subgroup2")
    val _cursorIndexOfUnit: Int = getColumnIndex(stmt, "unit")
    val _cursorIndexOfImageUrl: Int = getColumnIndex(stmt, "imageUrl")
    val _cursorIndexOfVersion: Int = getColumnIndex(stmt, "version")
    val _cursorIndexOfActive: Int = getColumnIndex(stmt, "active")
    val _cursorIndexOfSortName: Int = getColumnIndex(stmt, "sortName")
    val _cursorIndexOfSearchText: Int = getColumnIndex(stmt, "searchText")
    val _cursorIndexOfExactBarcodes: Int = getColumnIndex(stmt, "exactBarcodes")
    val _cursorIndexOfBasePrice: Int = getColumnIndex(stmt, "basePrice")
    val _cursorIndexOfManager: Int = getColumnIndex(stmt, "manager")
    val _cursorIndexOfBaseQuantity: Int = getColumnIndex(stmt, "baseQuantity")
    val _cursorIndexOfDescription: Int = getColumnIndex(stmt, "description")
    val _cursorIndexOfCluster: Int = getColumnIndex(stmt, "cluster")
    val _cursorIndexOfBaseMinimum: Int = getColumnIndex(stmt, "baseMinimum")
    val _cursorIndexOfCreatedAt: Int = getColumnIndex(stmt, "createdAt")
    val _cursorIndexOfUpdatedAt: Int = getColumnIndex(stmt, "updatedAt")
    val _cursorIndexOfLastModifiedBy: Int = getColumnIndex(stmt, "lastModifiedBy")
    val _tmpScope: String
    // For example, a query that selects only id and name fails here, because scope is required and
    // missing.
    if (_cursorIndexOfScope == -1) {
      error("Missing column 'scope' for a NON-NULL value, column not found in result.")
    } else {
      _tmpScope = stmt.getText(_cursorIndexOfScope)
    }
    val _tmpId: String
    if (_cursorIndexOfId == -1) {
      error("Missing column 'id' for a NON-NULL value, column not found in result.")
    } else {
      _tmpId = stmt.getText(_cursorIndexOfId)
    }
    val _tmpName: String
    if (_cursorIndexOfName == -1) {
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    } else {
      _tmpName = stmt.getText(_cursorIndexOfName)
    }
    val _tmpBarcode: String
    if (_cursorIndexOfBarcode == -1) {
      error("Missing column 'barcode' for a NON-NULL value, column not found in result.")
    } else {
      _tmpBarcode = stmt.getText(_cursorIndexOfBarcode)
    }
    val _tmpSku: String?
    if (_cursorIndexOfSku != -1) {
      if (stmt.isNull(_cursorIndexOfSku)) {
        _tmpSku = null
      } else {
        _tmpSku = stmt.getText(_cursorIndexOfSku)
      }
    } else {
      _tmpSku = null
    }
    val _tmpCategory: String?
    if (_cursorIndexOfCategory != -1) {
      if (stmt.isNull(_cursorIndexOfCategory)) {
        _tmpCategory = null
      } else {
        _tmpCategory = stmt.getText(_cursorIndexOfCategory)
      }
    } else {
      _tmpCategory = null
    }
    val _tmpSubgroup1: String?
    if (_cursorIndexOfSubgroup1 != -1) {
      if (stmt.isNull(_cursorIndexOfSubgroup1)) {
        _tmpSubgroup1 = null
      } else {
        _tmpSubgroup1 = stmt.getText(_cursorIndexOfSubgroup1)
      }
    } else {
      _tmpSubgroup1 = null
    }
    val _tmpSubgroup2: String?
    if (_cursorIndexOfSubgroup2 != -1) {
      if (stmt.isNull(_cursorIndexOfSubgroup2)) {
        _tmpSubgroup2 = null
      } else {
        _tmpSubgroup2 = stmt.getText(_cursorIndexOfSubgroup2)
      }
    } else {
      _tmpSubgroup2 = null
    }
    val _tmpUnit: String?
    if (_cursorIndexOfUnit != -1) {
      if (stmt.isNull(_cursorIndexOfUnit)) {
        _tmpUnit = null
      } else {
        _tmpUnit = stmt.getText(_cursorIndexOfUnit)
      }
    } else {
      _tmpUnit = null
    }
    val _tmpImageUrl: String?
    if (_cursorIndexOfImageUrl != -1) {
      if (stmt.isNull(_cursorIndexOfImageUrl)) {
        _tmpImageUrl = null
      } else {
        _tmpImageUrl = stmt.getText(_cursorIndexOfImageUrl)
      }
    } else {
      _tmpImageUrl = null
    }
    val _tmpVersion: Long?
    if (_cursorIndexOfVersion != -1) {
      if (stmt.isNull(_cursorIndexOfVersion)) {
        _tmpVersion = null
      } else {
        _tmpVersion = stmt.getLong(_cursorIndexOfVersion)
      }
    } else {
      _tmpVersion = null
    }
    val _tmpActive: Boolean
    // A projection without active yields products decoded as inactive. For example, selecting only
    // the seven required columns gives active false and all sixteen nullable properties null.
    if (_cursorIndexOfActive != -1) {
      val _tmp: Int
      _tmp = stmt.getLong(_cursorIndexOfActive).toInt()
      _tmpActive = _tmp != 0
    } else {
      _tmpActive = false
    }
    val _tmpSortName: String
    // sortName, searchText and exactBarcodes are required just like scope, id, name and barcode.
    // Any query passed to search must select all of them.
    if (_cursorIndexOfSortName == -1) {
      error("Missing column 'sortName' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSortName = stmt.getText(_cursorIndexOfSortName)
    }
    val _tmpSearchText: String
    if (_cursorIndexOfSearchText == -1) {
      error("Missing column 'searchText' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSearchText = stmt.getText(_cursorIndexOfSearchText)
    }
    val _tmpExactBarcodes: String
    if (_cursorIndexOfExactBarcodes == -1) {
      error("Missing column 'exactBarcodes' for a NON-NULL value, column not found in result.")
    } else {
      _tmpExactBarcodes = stmt.getText(_cursorIndexOfExactBarcodes)
    }
    val _tmpBasePrice: Double?
    if (_cursorIndexOfBasePrice != -1) {
      if (stmt.isNull(_cursorIndexOfBasePrice)) {
        _tmpBasePrice = null
      } else {
        _tmpBasePrice = stmt.getDouble(_cursorIndexOfBasePrice)
      }
    } else {
      _tmpBasePrice = null
    }
    val _tmpManager: String?
    if (_cursorIndexOfManager != -1) {
      if (stmt.isNull(_cursorIndexOfManager)) {
        _tmpManager = null
      } else {
        _tmpManager = stmt.getText(_cursorIndexOfManager)
      }
    } else {
      _tmpManager = null
    }
    val _tmpBaseQuantity: Double?
    if (_cursorIndexOfBaseQuantity != -1) {
      if (stmt.isNull(_cursorIndexOfBaseQuantity)) {
        _tmpBaseQuantity = null
      } else {
        _tmpBaseQuantity = stmt.getDouble(_cursorIndexOfBaseQuantity)
      }
    } else {
      _tmpBaseQuantity = null
    }
    val _tmpDescription: String?
    if (_cursorIndexOfDescription != -1) {
      if (stmt.isNull(_cursorIndexOfDescription)) {
        _tmpDescription = null
      } else {
        _tmpDescription = stmt.getText(_cursorIndexOfDescription)
      }
    } else {
      _tmpDescription = null
    }
    val _tmpCluster: String?
    if (_cursorIndexOfCluster != -1) {
      if (stmt.isNull(_cursorIndexOfCluster)) {
        _tmpCluster = null
      } else {
        _tmpCluster = stmt.getText(_cursorIndexOfCluster)
      }
    } else {
      _tmpCluster = null
    }
    val _tmpBaseMinimum: Double?
    if (_cursorIndexOfBaseMinimum != -1) {
      if (stmt.isNull(_cursorIndexOfBaseMinimum)) {
        _tmpBaseMinimum = null
      } else {
        _tmpBaseMinimum = stmt.getDouble(_cursorIndexOfBaseMinimum)
      }
    } else {
      _tmpBaseMinimum = null
    }
    val _tmpCreatedAt: String?
    if (_cursorIndexOfCreatedAt != -1) {
      if (stmt.isNull(_cursorIndexOfCreatedAt)) {
        _tmpCreatedAt = null
      } else {
        _tmpCreatedAt = stmt.getText(_cursorIndexOfCreatedAt)
      }
    } else {
      _tmpCreatedAt = null
    }
    val _tmpUpdatedAt: String?
    if (_cursorIndexOfUpdatedAt != -1) {
      if (stmt.isNull(_cursorIndexOfUpdatedAt)) {
        _tmpUpdatedAt = null
      } else {
        _tmpUpdatedAt = stmt.getText(_cursorIndexOfUpdatedAt)
      }
    } else {
      _tmpUpdatedAt = null
    }
    val _tmpLastModifiedBy: String?
    if (_cursorIndexOfLastModifiedBy != -1) {
      if (stmt.isNull(_cursorIndexOfLastModifiedBy)) {
        _tmpLastModifiedBy = null
      } else {
        _tmpLastModifiedBy = stmt.getText(_cursorIndexOfLastModifiedBy)
      }
    } else {
      _tmpLastModifiedBy = null
    }
    return CatalogProduct(_tmpScope,_tmpId,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpSubgroup1,_tmpSubgroup2,_tmpUnit,_tmpImageUrl,_tmpVersion,_tmpActive,_tmpSortName,_tmpSearchText,_tmpExactBarcodes,_tmpBasePrice,_tmpManager,_tmpBaseQuantity,_tmpDescription,_tmpCluster,_tmpBaseMinimum,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastModifiedBy)
  }

  /**
   * Reports no converter classes, because every column here maps directly to a text, integer or
   * real value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
