package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class IlliquidsReadDao_Impl(
  __db: RoomDatabase,
) : IlliquidsReadDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfIlliquidsAccess: EntityInsertAdapter<IlliquidsAccess>

  private val __insertAdapterOfIlliquidsCandidate: EntityInsertAdapter<IlliquidsCandidate>

  private val __insertAdapterOfIlliquidsCheck: EntityInsertAdapter<IlliquidsCheck>

  private val __insertAdapterOfIlliquidsCheck_1: EntityInsertAdapter<IlliquidsCheck>
  init {
    this.__db = __db
    this.__insertAdapterOfIlliquidsAccess = object : EntityInsertAdapter<IlliquidsAccess>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `illiquids_access` (`scope`,`acrossStores`,`indexed`,`coveredStores`,`canEdit`,`averagedPrice`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IlliquidsAccess) {
        statement.bindText(1, entity.scope)
        val _tmp: Int = if (entity.acrossStores) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.indexed) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmpCoveredStores: String? = entity.coveredStores
        if (_tmpCoveredStores == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCoveredStores)
        }
        val _tmp_2: Int = if (entity.canEdit) 1 else 0
        statement.bindLong(5, _tmp_2.toLong())
        val _tmpAveragedPrice: Boolean? = entity.averagedPrice
        val _tmp_3: Int? = _tmpAveragedPrice?.let { if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_3.toLong())
        }
      }
    }
    this.__insertAdapterOfIlliquidsCandidate = object : EntityInsertAdapter<IlliquidsCandidate>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `illiquids_candidates` (`scope`,`store`,`article`,`networkSsr`,`stock`,`price`,`storeSsr`,`stockDays`,`status`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IlliquidsCandidate) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.article)
        val _tmpNetworkSsr: String? = entity.networkSsr
        if (_tmpNetworkSsr == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNetworkSsr)
        }
        val _tmpStock: Double? = entity.stock
        if (_tmpStock == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpStock)
        }
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpPrice)
        }
        val _tmpStoreSsr: Double? = entity.storeSsr
        if (_tmpStoreSsr == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpStoreSsr)
        }
        val _tmpStockDays: Double? = entity.stockDays
        if (_tmpStockDays == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpStockDays)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpStatus)
        }
      }
    }
    this.__insertAdapterOfIlliquidsCheck = object : EntityInsertAdapter<IlliquidsCheck>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `illiquids_checks` (`scope`,`store`,`article`,`day`,`productName`,`networkSsr`,`checkedAt`,`manager`,`photo`,`showcase`,`priceTag`,`availability`,`tagType`,`tagQuantity`,`hasExclusion`,`excludedUntil`,`quarantine`,`requestQuantity`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IlliquidsCheck) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.article)
        statement.bindText(4, entity.day)
        val _tmpProductName: String? = entity.productName
        if (_tmpProductName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProductName)
        }
        val _tmpNetworkSsr: String? = entity.networkSsr
        if (_tmpNetworkSsr == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNetworkSsr)
        }
        val _tmpCheckedAt: String? = entity.checkedAt
        if (_tmpCheckedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCheckedAt)
        }
        val _tmpManager: String? = entity.manager
        if (_tmpManager == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpManager)
        }
        val _tmpPhoto: String? = entity.photo
        if (_tmpPhoto == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhoto)
        }
        val _tmpShowcase: Int? = entity.showcase
        if (_tmpShowcase == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpShowcase.toLong())
        }
        val _tmpPriceTag: Int? = entity.priceTag
        if (_tmpPriceTag == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpPriceTag.toLong())
        }
        val _tmpAvailability: Long? = entity.availability
        if (_tmpAvailability == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpAvailability)
        }
        val _tmpTagType: String? = entity.tagType
        if (_tmpTagType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTagType)
        }
        val _tmpTagQuantity: Long? = entity.tagQuantity
        if (_tmpTagQuantity == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpTagQuantity)
        }
        val _tmp_2: Int = if (entity.hasExclusion) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmpExcludedUntil: String? = entity.excludedUntil
        if (_tmpExcludedUntil == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpExcludedUntil)
        }
        statement.bindLong(17, entity.quarantine.toLong())
        val _tmpRequestQuantity: Long? = entity.requestQuantity
        if (_tmpRequestQuantity == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpRequestQuantity)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpRevision)
        }
      }
    }
    this.__insertAdapterOfIlliquidsCheck_1 = object : EntityInsertAdapter<IlliquidsCheck>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `illiquids_checks` (`scope`,`store`,`article`,`day`,`productName`,`networkSsr`,`checkedAt`,`manager`,`photo`,`showcase`,`priceTag`,`availability`,`tagType`,`tagQuantity`,`hasExclusion`,`excludedUntil`,`quarantine`,`requestQuantity`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IlliquidsCheck) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.article)
        statement.bindText(4, entity.day)
        val _tmpProductName: String? = entity.productName
        if (_tmpProductName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProductName)
        }
        val _tmpNetworkSsr: String? = entity.networkSsr
        if (_tmpNetworkSsr == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNetworkSsr)
        }
        val _tmpCheckedAt: String? = entity.checkedAt
        if (_tmpCheckedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCheckedAt)
        }
        val _tmpManager: String? = entity.manager
        if (_tmpManager == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpManager)
        }
        val _tmpPhoto: String? = entity.photo
        if (_tmpPhoto == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhoto)
        }
        val _tmpShowcase: Int? = entity.showcase
        if (_tmpShowcase == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpShowcase.toLong())
        }
        val _tmpPriceTag: Int? = entity.priceTag
        if (_tmpPriceTag == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpPriceTag.toLong())
        }
        val _tmpAvailability: Long? = entity.availability
        if (_tmpAvailability == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpAvailability)
        }
        val _tmpTagType: String? = entity.tagType
        if (_tmpTagType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTagType)
        }
        val _tmpTagQuantity: Long? = entity.tagQuantity
        if (_tmpTagQuantity == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpTagQuantity)
        }
        val _tmp_2: Int = if (entity.hasExclusion) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmpExcludedUntil: String? = entity.excludedUntil
        if (_tmpExcludedUntil == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpExcludedUntil)
        }
        statement.bindLong(17, entity.quarantine.toLong())
        val _tmpRequestQuantity: Long? = entity.requestQuantity
        if (_tmpRequestQuantity == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpRequestQuantity)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpRevision)
        }
      }
    }
  }

  public override suspend fun saveAccess(access: IlliquidsAccess): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfIlliquidsAccess.insert(_connection, access)
  }

  public override fun insertCandidates(candidates: List<IlliquidsCandidate>): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfIlliquidsCandidate.insert(_connection, candidates)
  }

  public override suspend fun insertChecks(rows: List<IlliquidsCheck>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfIlliquidsCheck.insert(_connection, rows)
  }

  public override suspend fun saveCheck(row: IlliquidsCheck): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfIlliquidsCheck_1.insert(_connection, row)
  }

  public override suspend fun access(scope: String): IlliquidsAccess? {
    val _sql: String = "SELECT * FROM illiquids_access WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfAcrossStores: Int = getColumnIndexOrThrow(_stmt, "acrossStores")
        val _columnIndexOfIndexed: Int = getColumnIndexOrThrow(_stmt, "indexed")
        val _columnIndexOfCoveredStores: Int = getColumnIndexOrThrow(_stmt, "coveredStores")
        val _columnIndexOfCanEdit: Int = getColumnIndexOrThrow(_stmt, "canEdit")
        val _columnIndexOfAveragedPrice: Int = getColumnIndexOrThrow(_stmt, "averagedPrice")
        val _result: IlliquidsAccess?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpAcrossStores: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAcrossStores).toInt()
          _tmpAcrossStores = _tmp != 0
          val _tmpIndexed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIndexed).toInt()
          _tmpIndexed = _tmp_1 != 0
          val _tmpCoveredStores: String?
          if (_stmt.isNull(_columnIndexOfCoveredStores)) {
            _tmpCoveredStores = null
          } else {
            _tmpCoveredStores = _stmt.getText(_columnIndexOfCoveredStores)
          }
          val _tmpCanEdit: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEdit).toInt()
          _tmpCanEdit = _tmp_2 != 0
          val _tmpAveragedPrice: Boolean?
          if (_stmt.isNull(_columnIndexOfAveragedPrice)) {
            _tmpAveragedPrice = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfAveragedPrice).toInt()
            _tmpAveragedPrice = _tmp_3 != 0
          }
          _result = IlliquidsAccess(
            scope = _tmpScope,
            acrossStores = _tmpAcrossStores,
            indexed = _tmpIndexed,
            coveredStores = _tmpCoveredStores,
            canEdit = _tmpCanEdit,
            averagedPrice = _tmpAveragedPrice,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun candidates(
    scope: String,
    catalogScope: String,
    averagedPrice: Boolean?,
  ): List<IlliquidsCatalogPosition> {
    val _sql: String = """
        |
        |        SELECT s.store, s.article, s.networkSsr, s.stock, p.name, p.barcode, p.unit, s.storeSsr,
        |            CASE
        |                WHEN ? = 1 THEN COALESCE(
        |                    (SELECT AVG(price) FROM illiquids_candidates WHERE scope = ? AND article = s.article),
        |                    p.basePrice, 0)
        |                WHEN ? IS NULL THEN s.price
        |            END AS price
        |        FROM illiquids_candidates AS s
        |        JOIN product_snapshot AS p ON p.scope = ? AND p.id = s.article
        |        WHERE s.scope = ? AND s.networkSsr IS NOT NULL
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpAveragedPrice: Int? = averagedPrice?.let { if (it) 1 else 0 }
        if (_tmpAveragedPrice == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmpAveragedPrice.toLong())
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        val _tmpAveragedPrice_1: Int? = averagedPrice?.let { if (it) 1 else 0 }
        if (_tmpAveragedPrice_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmpAveragedPrice_1.toLong())
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, catalogScope)
        _argIndex = 5
        _stmt.bindText(_argIndex, scope)
        val _result: MutableList<IlliquidsCatalogPosition> = mutableListOf()
        while (_stmt.step()) {
          val _item: IlliquidsCatalogPosition
          val _tmpStore: String
          _tmpStore = _stmt.getText(0)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(1)
          val _tmpNetworkSsr: String
          _tmpNetworkSsr = _stmt.getText(2)
          val _tmpStock: Double?
          if (_stmt.isNull(3)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(3)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(4)
          val _tmpBarcode: String?
          if (_stmt.isNull(5)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(5)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(6)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(6)
          }
          val _tmpStoreSsr: Double?
          if (_stmt.isNull(7)) {
            _tmpStoreSsr = null
          } else {
            _tmpStoreSsr = _stmt.getDouble(7)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(8)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(8)
          }
          _item = IlliquidsCatalogPosition(
            store = _tmpStore,
            article = _tmpArticle,
            networkSsr = _tmpNetworkSsr,
            stock = _tmpStock,
            price = _tmpPrice,
            name = _tmpName,
            barcode = _tmpBarcode,
            unit = _tmpUnit,
            storeSsr = _tmpStoreSsr,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun stockChart(scope: String): List<IlliquidsStoreStock> {
    val _sql: String = """
        |
        |        SELECT article, store, stock, stockDays, status, price FROM illiquids_candidates WHERE scope = ?
        |          AND article IN (SELECT DISTINCT article FROM illiquids_candidates WHERE scope = ? AND networkSsr IS NOT NULL)
        |        ORDER BY store
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        val _result: MutableList<IlliquidsStoreStock> = mutableListOf()
        while (_stmt.step()) {
          val _item: IlliquidsStoreStock
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(0)
          val _tmpStore: String
          _tmpStore = _stmt.getText(1)
          val _tmpStock: Double?
          if (_stmt.isNull(2)) {
            _tmpStock = null
          } else {
            _tmpStock = _stmt.getDouble(2)
          }
          val _tmpStockDays: Double?
          if (_stmt.isNull(3)) {
            _tmpStockDays = null
          } else {
            _tmpStockDays = _stmt.getDouble(3)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(4)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(4)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(5)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(5)
          }
          _item = IlliquidsStoreStock(
            article = _tmpArticle,
            store = _tmpStore,
            stock = _tmpStock,
            stockDays = _tmpStockDays,
            status = _tmpStatus,
            price = _tmpPrice,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun checks(scope: String): List<IlliquidsCheck> {
    val _sql: String = "SELECT * FROM illiquids_checks WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfNetworkSsr: Int = getColumnIndexOrThrow(_stmt, "networkSsr")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfPhoto: Int = getColumnIndexOrThrow(_stmt, "photo")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfTagType: Int = getColumnIndexOrThrow(_stmt, "tagType")
        val _columnIndexOfTagQuantity: Int = getColumnIndexOrThrow(_stmt, "tagQuantity")
        val _columnIndexOfHasExclusion: Int = getColumnIndexOrThrow(_stmt, "hasExclusion")
        val _columnIndexOfExcludedUntil: Int = getColumnIndexOrThrow(_stmt, "excludedUntil")
        val _columnIndexOfQuarantine: Int = getColumnIndexOrThrow(_stmt, "quarantine")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<IlliquidsCheck> = mutableListOf()
        while (_stmt.step()) {
          val _item: IlliquidsCheck
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpNetworkSsr: String?
          if (_stmt.isNull(_columnIndexOfNetworkSsr)) {
            _tmpNetworkSsr = null
          } else {
            _tmpNetworkSsr = _stmt.getText(_columnIndexOfNetworkSsr)
          }
          val _tmpCheckedAt: String?
          if (_stmt.isNull(_columnIndexOfCheckedAt)) {
            _tmpCheckedAt = null
          } else {
            _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          }
          val _tmpManager: String?
          if (_stmt.isNull(_columnIndexOfManager)) {
            _tmpManager = null
          } else {
            _tmpManager = _stmt.getText(_columnIndexOfManager)
          }
          val _tmpPhoto: String?
          if (_stmt.isNull(_columnIndexOfPhoto)) {
            _tmpPhoto = null
          } else {
            _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          }
          val _tmpShowcase: Int?
          if (_stmt.isNull(_columnIndexOfShowcase)) {
            _tmpShowcase = null
          } else {
            _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          }
          val _tmpPriceTag: Int?
          if (_stmt.isNull(_columnIndexOfPriceTag)) {
            _tmpPriceTag = null
          } else {
            _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          }
          val _tmpAvailability: Long?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability)
          }
          val _tmpTagType: String?
          if (_stmt.isNull(_columnIndexOfTagType)) {
            _tmpTagType = null
          } else {
            _tmpTagType = _stmt.getText(_columnIndexOfTagType)
          }
          val _tmpTagQuantity: Long?
          if (_stmt.isNull(_columnIndexOfTagQuantity)) {
            _tmpTagQuantity = null
          } else {
            _tmpTagQuantity = _stmt.getLong(_columnIndexOfTagQuantity)
          }
          val _tmpHasExclusion: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfHasExclusion).toInt()
          _tmpHasExclusion = _tmp_2 != 0
          val _tmpExcludedUntil: String?
          if (_stmt.isNull(_columnIndexOfExcludedUntil)) {
            _tmpExcludedUntil = null
          } else {
            _tmpExcludedUntil = _stmt.getText(_columnIndexOfExcludedUntil)
          }
          val _tmpQuarantine: Int
          _tmpQuarantine = _stmt.getLong(_columnIndexOfQuarantine).toInt()
          val _tmpRequestQuantity: Long?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
          }
          val _tmpRevision: String?
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          }
          _item = IlliquidsCheck(
            scope = _tmpScope,
            store = _tmpStore,
            article = _tmpArticle,
            day = _tmpDay,
            productName = _tmpProductName,
            networkSsr = _tmpNetworkSsr,
            checkedAt = _tmpCheckedAt,
            manager = _tmpManager,
            photo = _tmpPhoto,
            showcase = _tmpShowcase,
            priceTag = _tmpPriceTag,
            availability = _tmpAvailability,
            tagType = _tmpTagType,
            tagQuantity = _tmpTagQuantity,
            hasExclusion = _tmpHasExclusion,
            excludedUntil = _tmpExcludedUntil,
            quarantine = _tmpQuarantine,
            requestQuantity = _tmpRequestQuantity,
            revision = _tmpRevision,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAccess(scope: String): Unit {
    val _sql: String = "DELETE FROM illiquids_access WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun clearCandidates(scope: String): Unit {
    val _sql: String = "DELETE FROM illiquids_candidates WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun restrictCandidates(scope: String, store: String): Unit {
    val _sql: String = "DELETE FROM illiquids_candidates WHERE scope = ? AND store != ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun restrictCoverage(scope: String, coverage: String): Unit {
    // coverage lists the kept stores, each wrapped in char(31) separators
    val _sql: String =
        "DELETE FROM illiquids_candidates WHERE scope = ? AND instr(?, char(31) || store || char(31)) = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, coverage)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hidePrices(scope: String): Unit {
    val _sql: String = "UPDATE illiquids_candidates SET price = NULL WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun hideStoreSsr(scope: String): Unit {
    val _sql: String = "UPDATE illiquids_candidates SET storeSsr = NULL WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun hideStatus(scope: String): Unit {
    val _sql: String = "UPDATE illiquids_candidates SET status = NULL WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun clearChecks(scope: String): Unit {
    val _sql: String = "DELETE FROM illiquids_checks WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public override suspend fun restrictChecks(scope: String, store: String): Unit {
    val _sql: String = "DELETE FROM illiquids_checks WHERE scope = ? AND store != ?"
    return performSuspending(__db, false, true) { _connection ->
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
