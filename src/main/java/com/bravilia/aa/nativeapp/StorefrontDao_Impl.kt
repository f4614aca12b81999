package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "ObjectPropertyName", "LocalVariableName", "PrivatePropertyName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class StorefrontDao_Impl(
  __db: RoomDatabase,
) : StorefrontDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedStorefront: EntityInsertAdapter<CachedStorefront>

  private val __insertAdapterOfStorefrontAssortmentState:
      EntityInsertAdapter<StorefrontAssortmentState>

  private val __insertAdapterOfStorefrontPendingPhoto:
      EntityInsertAdapter<StorefrontPendingPhoto>

  private val __insertAdapterOfStorefrontLocalVersion:
      EntityInsertAdapter<StorefrontLocalVersion>

  init {
    this.__db = __db
    this.__insertAdapterOfCachedStorefront = object : EntityInsertAdapter<CachedStorefront>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `storefront_cache` (`scope`,`store`,`front`,`kind`,`payload`,`readAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedStorefront) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.front)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.readAt)
      }
    }
    this.__insertAdapterOfStorefrontAssortmentState = object :
        EntityInsertAdapter<StorefrontAssortmentState>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `storefront_assortment` (`scope`,`store`,`article`,`status`,`cluster`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: StorefrontAssortmentState) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.article)
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStatus)
        }
        val _tmpCluster: String? = entity.cluster
        if (_tmpCluster == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCluster)
        }
      }
    }
    this.__insertAdapterOfStorefrontPendingPhoto = object :
        EntityInsertAdapter<StorefrontPendingPhoto>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `storefront_pending_photos` (`scope`,`store`,`front`,`id`,`frontName`,`capturedAt`,`uploadedPath`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StorefrontPendingPhoto) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.front)
        statement.bindText(4, entity.id)
        statement.bindText(5, entity.frontName)
        statement.bindText(6, entity.capturedAt)
        val _tmpUploadedPath: String? = entity.uploadedPath
        if (_tmpUploadedPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploadedPath)
        }
      }
    }
    this.__insertAdapterOfStorefrontLocalVersion = object :
        EntityInsertAdapter<StorefrontLocalVersion>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `storefront_local_versions` (`scope`,`store`,`front`,`id`,`savedAt`,`payload`,`syncedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StorefrontLocalVersion) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.front)
        statement.bindText(4, entity.id)
        statement.bindLong(5, entity.savedAt)
        statement.bindText(6, entity.payload)
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSyncedAt)
        }
      }
    }
  }

  public override suspend fun save(record: CachedStorefront) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCachedStorefront.insert(_connection, record)
    }
  }

  public override suspend fun writeAssortment(rows: List<StorefrontAssortmentState>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfStorefrontAssortmentState.insert(_connection, rows)
    }
  }

  public override suspend fun addPhotos(photos: List<StorefrontPendingPhoto>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfStorefrontPendingPhoto.insert(_connection, photos)
    }
  }

  public override suspend fun saveVersion(version: StorefrontLocalVersion) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfStorefrontLocalVersion.insert(_connection, version)
    }
  }

  public override suspend fun read(
    scope: String,
    store: String,
    front: String,
    kind: String,
  ): CachedStorefront? {
    val _sql: String =
        "SELECT * FROM storefront_cache WHERE scope = ? AND store = ? AND front = ? AND kind = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        _argIndex = 4
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: CachedStorefront?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          _result = CachedStorefront(_tmpScope,_tmpStore,_tmpFront,_tmpKind,_tmpPayload,_tmpReadAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listings(scope: String): List<CachedStorefront> {
    val _sql: String =
        "SELECT * FROM storefront_cache WHERE scope = ? AND front = '' AND kind = 'latest'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<CachedStorefront> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedStorefront
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          _item = CachedStorefront(_tmpScope,_tmpStore,_tmpFront,_tmpKind,_tmpPayload,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun cachedReports(scope: String, store: String): List<CachedStorefront> {
    val _sql: String = """
        |
        |        SELECT c.* FROM storefront_cache c
        |        WHERE c.scope = ? AND c.store = ? AND c.front != '' AND c.kind = 'latest' AND NOT EXISTS (
        |            SELECT 1 FROM storefront_cache denied WHERE denied.scope = c.scope AND denied.store = c.store
        |                AND denied.kind = 'denied' AND (denied.front = '' OR denied.front = c.front)
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<CachedStorefront> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedStorefront
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          _item = CachedStorefront(_tmpScope,_tmpStore,_tmpFront,_tmpKind,_tmpPayload,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assortmentState(
    scope: String,
    store: String,
    article: String,
  ): StorefrontAssortmentState? {
    val _sql: String =
        "SELECT * FROM storefront_assortment WHERE scope = ? AND store = ? AND article = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, article)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfArticle: Int = getColumnIndexOrThrow(_stmt, "article")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCluster: Int = getColumnIndexOrThrow(_stmt, "cluster")
        val _result: StorefrontAssortmentState?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(_columnIndexOfArticle)
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpCluster: String?
          if (_stmt.isNull(_columnIndexOfCluster)) {
            _tmpCluster = null
          } else {
            _tmpCluster = _stmt.getText(_columnIndexOfCluster)
          }
          _result =
              StorefrontAssortmentState(_tmpScope,_tmpStore,_tmpArticle,_tmpStatus,_tmpCluster)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assortment(
    scope: String,
    store: String,
    catalogScope: String,
  ): List<StorefrontItem> {
    val _sql: String = """
        |
        |        SELECT p.id AS article, p.name, p.barcode, 1 AS faces, COALESCE(p.basePrice, 0.0) AS price, a.status, a.cluster
        |        FROM storefront_assortment a
        |        JOIN product_snapshot p ON p.scope = ? AND p.id = a.article AND p.active = 1
        |        WHERE a.scope = ? AND a.store = ?
        |        ORDER BY p.sortName, p.id
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, catalogScope)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        val _result: MutableList<StorefrontItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontItem
          val _tmpArticle: String
          _tmpArticle = _stmt.getText(0)
          val _tmpName: String
          _tmpName = _stmt.getText(1)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(2)
          val _tmpFaces: Long
          _tmpFaces = _stmt.getLong(3)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(4)
          val _tmpStatus: String?
          if (_stmt.isNull(5)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(5)
          }
          val _tmpCluster: String?
          if (_stmt.isNull(6)) {
            _tmpCluster = null
          } else {
            _tmpCluster = _stmt.getText(6)
          }
          _item =
              StorefrontItem(_tmpArticle,_tmpName,_tmpBarcode,_tmpFaces,_tmpPrice,_tmpStatus,_tmpCluster)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hasDenial(
    scope: String,
    store: String,
    front: String,
  ): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM storefront_cache WHERE scope = ? AND store = ? AND kind = 'denied' AND (front = '' OR front = ?))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        val _result: Boolean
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

  public override suspend fun localVersions(
    scope: String,
    store: String,
    front: String,
  ): List<StorefrontLocalVersion> {
    val _sql: String =
        "SELECT * FROM storefront_local_versions WHERE scope = ? AND store = ? AND front = ? ORDER BY savedAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StorefrontLocalVersion> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontLocalVersion
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              StorefrontLocalVersion(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpSavedAt,_tmpPayload,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun localVersion(
    scope: String,
    store: String,
    front: String,
    id: String,
  ): StorefrontLocalVersion? {
    val _sql: String =
        "SELECT * FROM storefront_local_versions WHERE scope = ? AND store = ? AND front = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: StorefrontLocalVersion?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _result =
              StorefrontLocalVersion(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpSavedAt,_tmpPayload,_tmpSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingVersions(scope: String): List<StorefrontLocalVersion> {
    val _sql: String = """
        |
        |        SELECT version.* FROM storefront_local_versions version
        |        WHERE version.scope = ? AND version.syncedAt IS NULL AND NOT EXISTS (
        |            SELECT 1 FROM storefront_cache denied
        |            WHERE denied.scope = version.scope AND denied.store = version.store AND denied.kind = 'denied'
        |                AND (denied.front = '' OR denied.front = version.front)
        |        ) ORDER BY savedAt, id
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StorefrontLocalVersion> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontLocalVersion
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              StorefrontLocalVersion(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpSavedAt,_tmpPayload,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingPhotos(
    scope: String,
    store: String,
    front: String,
  ): List<StorefrontPendingPhoto> {
    val _sql: String = """
        |
        |        SELECT * FROM storefront_pending_photos WHERE scope = ? AND store = ? AND front = ?
        |        ORDER BY capturedAt, id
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
        _stmt.bindText(_argIndex, front)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFrontName: Int = getColumnIndexOrThrow(_stmt, "frontName")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfUploadedPath: Int = getColumnIndexOrThrow(_stmt, "uploadedPath")
        val _result: MutableList<StorefrontPendingPhoto> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontPendingPhoto
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFrontName: String
          _tmpFrontName = _stmt.getText(_columnIndexOfFrontName)
          val _tmpCapturedAt: String
          _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
          val _tmpUploadedPath: String?
          if (_stmt.isNull(_columnIndexOfUploadedPath)) {
            _tmpUploadedPath = null
          } else {
            _tmpUploadedPath = _stmt.getText(_columnIndexOfUploadedPath)
          }
          _item =
              StorefrontPendingPhoto(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpFrontName,_tmpCapturedAt,_tmpUploadedPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingPhotos(scope: String): List<StorefrontPendingPhoto> {
    val _sql: String =
        "SELECT * FROM storefront_pending_photos WHERE scope = ? ORDER BY capturedAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFrontName: Int = getColumnIndexOrThrow(_stmt, "frontName")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfUploadedPath: Int = getColumnIndexOrThrow(_stmt, "uploadedPath")
        val _result: MutableList<StorefrontPendingPhoto> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontPendingPhoto
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFrontName: String
          _tmpFrontName = _stmt.getText(_columnIndexOfFrontName)
          val _tmpCapturedAt: String
          _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
          val _tmpUploadedPath: String?
          if (_stmt.isNull(_columnIndexOfUploadedPath)) {
            _tmpUploadedPath = null
          } else {
            _tmpUploadedPath = _stmt.getText(_columnIndexOfUploadedPath)
          }
          _item =
              StorefrontPendingPhoto(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpFrontName,_tmpCapturedAt,_tmpUploadedPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun frontsWithPendingPhotos(scope: String, store: String): List<String> {
    val _sql: String = """
        |
        |        SELECT DISTINCT p.front FROM storefront_pending_photos p
        |        WHERE p.scope = ? AND p.store = ? AND NOT EXISTS (
        |            SELECT 1 FROM storefront_cache denied WHERE denied.scope = p.scope AND denied.store = p.store
        |                AND denied.kind = 'denied' AND (denied.front = '' OR denied.front = p.front)
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newestVersions(scope: String, store: String):
      List<StorefrontLocalVersion> {
    val _sql: String = """
        |
        |        SELECT version.* FROM storefront_local_versions AS version
        |        WHERE version.scope = ? AND version.store = ?
        |          AND version.rowid = (
        |              SELECT latest.rowid FROM storefront_local_versions AS latest
        |              WHERE latest.scope = version.scope AND latest.store = version.store AND latest.front = version.front
        |              ORDER BY latest.savedAt DESC, latest.id DESC LIMIT 1
        |          )
        |          AND NOT EXISTS (
        |              SELECT 1 FROM storefront_cache AS access
        |              WHERE access.scope = version.scope AND access.store = version.store AND access.kind = 'denied'
        |                AND (access.front = '' OR access.front = version.front)
        |          )
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StorefrontLocalVersion> = mutableListOf()
        while (_stmt.step()) {
          val _item: StorefrontLocalVersion
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              StorefrontLocalVersion(_tmpScope,_tmpStore,_tmpFront,_tmpId,_tmpSavedAt,_tmpPayload,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAssortment(scope: String, store: String) {
    val _sql: String = "DELETE FROM storefront_assortment WHERE scope = ? AND store = ?"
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

  public override suspend fun clearAssortmentStamp(scope: String, store: String) {
    val _sql: String =
        "DELETE FROM storefront_cache WHERE scope = ? AND store = ? AND front = '' AND kind = 'assortment'"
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

  public override suspend fun revokeStore(scope: String, store: String) {
    val _sql: String = "DELETE FROM storefront_cache WHERE scope = ? AND store = ? AND kind != 'denied'"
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

  public override suspend fun revokeReport(
    scope: String,
    store: String,
    front: String,
  ) {
    val _sql: String = "DELETE FROM storefront_cache WHERE scope = ? AND store = ? AND front = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearDenial(
    scope: String,
    store: String,
    front: String,
  ) {
    val _sql: String =
        "DELETE FROM storefront_cache WHERE scope = ? AND store = ? AND front = ? AND kind = 'denied'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun acknowledgeVersion(
    scope: String,
    store: String,
    front: String,
    id: String,
    confirmedAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE storefront_local_versions SET syncedAt = ?
        |        WHERE scope = ? AND store = ? AND front = ? AND id = ? AND syncedAt IS NULL
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, confirmedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        _argIndex = 4
        _stmt.bindText(_argIndex, front)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePendingVersionPayload(
    scope: String,
    store: String,
    front: String,
    id: String,
    payload: String,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE storefront_local_versions SET payload = ?
        |        WHERE scope = ? AND store = ? AND front = ? AND id = ? AND syncedAt IS NULL
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, payload)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        _argIndex = 4
        _stmt.bindText(_argIndex, front)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recordPhotoUpload(
    scope: String,
    store: String,
    front: String,
    id: String,
    path: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE storefront_pending_photos SET uploadedPath = ?
        |        WHERE scope = ? AND store = ? AND front = ? AND id = ? AND uploadedPath IS NULL
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        _argIndex = 4
        _stmt.bindText(_argIndex, front)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finishPhotos(
    scope: String,
    store: String,
    front: String,
    ids: List<String>,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM storefront_pending_photos WHERE scope = ? AND store = ? AND front = ? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, front)
        _argIndex = 4
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(scope: String) {
    val _sql: String = """
        |
        |        DELETE FROM storefront_cache WHERE scope = ? AND kind != 'denied' AND rowid NOT IN (
        |            SELECT rowid FROM storefront_cache WHERE scope = ? AND kind != 'denied' ORDER BY readAt DESC, rowid DESC LIMIT 100
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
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
