package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class IlliquidsDraftDao_Impl(
  private val __db: RoomDatabase,
) : IlliquidsDraftDao {
  private val __insertAdapterOfIlliquidsDraft: EntityInsertAdapter<IlliquidsDraft> = object :
      EntityInsertAdapter<IlliquidsDraft>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `illiquids_drafts` (`scope`,`store`,`article`,`day`,`revision`,`name`,`manager`,`checkedAt`,`networkSsr`,`showcase`,`priceTag`,`availability`,`requestQuantity`,`quarantine`,`excludedUntil`,`tagType`,`tagQuantity`,`photoId`,`photoUrl`,`attempted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: IlliquidsDraft) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.store)
      statement.bindText(3, entity.article)
      statement.bindText(4, entity.day)
      statement.bindText(5, entity.revision)
      statement.bindText(6, entity.name)
      statement.bindText(7, entity.manager)
      statement.bindText(8, entity.checkedAt)
      val _tmpNetworkSsr: Double? = entity.networkSsr
      if (_tmpNetworkSsr == null) {
        statement.bindNull(9)
      } else {
        statement.bindDouble(9, _tmpNetworkSsr)
      }
      statement.bindLong(10, entity.showcase.toLong())
      statement.bindLong(11, entity.priceTag.toLong())
      val _tmpAvailability: Long? = entity.availability
      if (_tmpAvailability == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpAvailability)
      }
      val _tmpRequestQuantity: Long? = entity.requestQuantity
      if (_tmpRequestQuantity == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpRequestQuantity)
      }
      statement.bindLong(14, entity.quarantine.toLong())
      val _tmpExcludedUntil: String? = entity.excludedUntil
      if (_tmpExcludedUntil == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpExcludedUntil)
      }
      val _tmpTagType: String? = entity.tagType
      if (_tmpTagType == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpTagType)
      }
      val _tmpTagQuantity: Long? = entity.tagQuantity
      if (_tmpTagQuantity == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpTagQuantity)
      }
      val _tmpPhotoId: String? = entity.photoId
      if (_tmpPhotoId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpPhotoId)
      }
      val _tmpPhotoUrl: String? = entity.photoUrl
      if (_tmpPhotoUrl == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpPhotoUrl)
      }
      statement.bindLong(20, if (entity.attempted) 1L else 0L)
    }
  }

  public override suspend fun put(draft: IlliquidsDraft): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfIlliquidsDraft.insert(_connection, draft)
  }

  public override suspend fun list(scope: String): List<IlliquidsDraft> {
    val _sql: String = "SELECT * FROM illiquids_drafts WHERE scope = ? ORDER BY checkedAt, revision"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfNetworkSsr: Int = getColumnIndexOrThrow(_stmt, "networkSsr")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfQuarantine: Int = getColumnIndexOrThrow(_stmt, "quarantine")
        val _columnIndexOfExcludedUntil: Int = getColumnIndexOrThrow(_stmt, "excludedUntil")
        val _columnIndexOfTagType: Int = getColumnIndexOrThrow(_stmt, "tagType")
        val _columnIndexOfTagQuantity: Int = getColumnIndexOrThrow(_stmt, "tagQuantity")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _result: MutableList<IlliquidsDraft> = mutableListOf()
        while (_stmt.step()) {
          val _item: IlliquidsDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpManager: String
          _tmpManager = _stmt.getText(_columnIndexOfManager)
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpNetworkSsr: Double?
          if (_stmt.isNull(_columnIndexOfNetworkSsr)) {
            _tmpNetworkSsr = null
          } else {
            _tmpNetworkSsr = _stmt.getDouble(_columnIndexOfNetworkSsr)
          }
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Long?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability)
          }
          val _tmpRequestQuantity: Long?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
          }
          val _tmpQuarantine: Int
          _tmpQuarantine = _stmt.getLong(_columnIndexOfQuarantine).toInt()
          val _tmpExcludedUntil: String?
          if (_stmt.isNull(_columnIndexOfExcludedUntil)) {
            _tmpExcludedUntil = null
          } else {
            _tmpExcludedUntil = _stmt.getText(_columnIndexOfExcludedUntil)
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
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpPhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
            _tmpPhotoUrl = null
          } else {
            _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          }
          val _tmpAttempted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          _tmpAttempted = _tmp != 0
          _item =
              IlliquidsDraft(_tmpScope,_tmpStore,_tmpArticle,_tmpDay,_tmpRevision,_tmpName,_tmpManager,_tmpCheckedAt,_tmpNetworkSsr,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpQuarantine,_tmpExcludedUntil,_tmpTagType,_tmpTagQuantity,_tmpPhotoId,_tmpPhotoUrl,_tmpAttempted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun current(scope: String, revision: String): IlliquidsDraft? {
    val _sql: String =
        "SELECT * FROM illiquids_drafts WHERE scope = ? AND revision = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, revision)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfNetworkSsr: Int = getColumnIndexOrThrow(_stmt, "networkSsr")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfQuarantine: Int = getColumnIndexOrThrow(_stmt, "quarantine")
        val _columnIndexOfExcludedUntil: Int = getColumnIndexOrThrow(_stmt, "excludedUntil")
        val _columnIndexOfTagType: Int = getColumnIndexOrThrow(_stmt, "tagType")
        val _columnIndexOfTagQuantity: Int = getColumnIndexOrThrow(_stmt, "tagQuantity")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _result: IlliquidsDraft?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpManager: String
          _tmpManager = _stmt.getText(_columnIndexOfManager)
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpNetworkSsr: Double?
          if (_stmt.isNull(_columnIndexOfNetworkSsr)) {
            _tmpNetworkSsr = null
          } else {
            _tmpNetworkSsr = _stmt.getDouble(_columnIndexOfNetworkSsr)
          }
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Long?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability)
          }
          val _tmpRequestQuantity: Long?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
          }
          val _tmpQuarantine: Int
          _tmpQuarantine = _stmt.getLong(_columnIndexOfQuarantine).toInt()
          val _tmpExcludedUntil: String?
          if (_stmt.isNull(_columnIndexOfExcludedUntil)) {
            _tmpExcludedUntil = null
          } else {
            _tmpExcludedUntil = _stmt.getText(_columnIndexOfExcludedUntil)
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
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpPhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
            _tmpPhotoUrl = null
          } else {
            _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          }
          val _tmpAttempted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          _tmpAttempted = _tmp != 0
          _result =
              IlliquidsDraft(_tmpScope,_tmpStore,_tmpArticle,_tmpDay,_tmpRevision,_tmpName,_tmpManager,_tmpCheckedAt,_tmpNetworkSsr,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpQuarantine,_tmpExcludedUntil,_tmpTagType,_tmpTagQuantity,_tmpPhotoId,_tmpPhotoUrl,_tmpAttempted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(
    scope: String,
    store: String,
    article: String,
    day: String,
  ): IlliquidsDraft? {
    val _sql: String =
        "SELECT * FROM illiquids_drafts WHERE scope = ? AND store = ? AND article = ? AND day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, article)
        _argIndex = 4
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfManager: Int = getColumnIndexOrThrow(_stmt, "manager")
        val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
        val _columnIndexOfNetworkSsr: Int = getColumnIndexOrThrow(_stmt, "networkSsr")
        val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
        val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
        val _columnIndexOfQuarantine: Int = getColumnIndexOrThrow(_stmt, "quarantine")
        val _columnIndexOfExcludedUntil: Int = getColumnIndexOrThrow(_stmt, "excludedUntil")
        val _columnIndexOfTagType: Int = getColumnIndexOrThrow(_stmt, "tagType")
        val _columnIndexOfTagQuantity: Int = getColumnIndexOrThrow(_stmt, "tagQuantity")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _result: IlliquidsDraft?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpManager: String
          _tmpManager = _stmt.getText(_columnIndexOfManager)
          val _tmpCheckedAt: String
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
          val _tmpNetworkSsr: Double?
          if (_stmt.isNull(_columnIndexOfNetworkSsr)) {
            _tmpNetworkSsr = null
          } else {
            _tmpNetworkSsr = _stmt.getDouble(_columnIndexOfNetworkSsr)
          }
          val _tmpShowcase: Int
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
          val _tmpPriceTag: Int
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
          val _tmpAvailability: Long?
          if (_stmt.isNull(_columnIndexOfAvailability)) {
            _tmpAvailability = null
          } else {
            _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability)
          }
          val _tmpRequestQuantity: Long?
          if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
            _tmpRequestQuantity = null
          } else {
            _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
          }
          val _tmpQuarantine: Int
          _tmpQuarantine = _stmt.getLong(_columnIndexOfQuarantine).toInt()
          val _tmpExcludedUntil: String?
          if (_stmt.isNull(_columnIndexOfExcludedUntil)) {
            _tmpExcludedUntil = null
          } else {
            _tmpExcludedUntil = _stmt.getText(_columnIndexOfExcludedUntil)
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
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpPhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
            _tmpPhotoUrl = null
          } else {
            _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          }
          val _tmpAttempted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          _tmpAttempted = _tmp != 0
          _result =
              IlliquidsDraft(_tmpScope,_tmpStore,_tmpArticle,_tmpDay,_tmpRevision,_tmpName,_tmpManager,_tmpCheckedAt,_tmpNetworkSsr,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpQuarantine,_tmpExcludedUntil,_tmpTagType,_tmpTagQuantity,_tmpPhotoId,_tmpPhotoUrl,_tmpAttempted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uploaded(
    scope: String,
    revision: String,
    url: String,
  ): Int {
    val _sql: String =
        "UPDATE illiquids_drafts SET photoUrl = ? WHERE scope = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, revision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun beginSave(scope: String, revision: String): Int {
    val _sql: String =
        "UPDATE illiquids_drafts SET attempted = 1 WHERE scope = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, revision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finish(scope: String, revision: String): Int {
    val _sql: String = "DELETE FROM illiquids_drafts WHERE scope = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, revision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
