package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class StoreSnapshotDao_Impl(
  __db: RoomDatabase,
) : StoreSnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStoreSnapshot: EntityInsertAdapter<StoreSnapshot>
  init {
    this.__db = __db
    this.__insertAdapterOfStoreSnapshot = object : EntityInsertAdapter<StoreSnapshot>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `store_snapshot` (`endpoint`,`organization`,`actorId`,`code`,`title`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoreSnapshot) {
        statement.bindText(1, entity.endpoint)
        statement.bindText(2, entity.organization)
        statement.bindText(3, entity.actorId)
        statement.bindText(4, entity.code)
        statement.bindText(5, entity.title)
      }
    }
  }

  public override suspend fun insert(stores: List<StoreSnapshot>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfStoreSnapshot.insert(_connection, stores)
  }

  public override suspend fun directory(
    endpoint: String,
    organization: String,
    actorId: String,
  ): List<StoreSnapshot> {
    val _sql: String =
        "SELECT * FROM store_snapshot WHERE endpoint = ? AND organization = ? AND actorId = ? ORDER BY title, code"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpoint)
        _argIndex = 2
        _stmt.bindText(_argIndex, organization)
        _argIndex = 3
        _stmt.bindText(_argIndex, actorId)
        val _columnIndexOfEndpoint: Int = getColumnIndexOrThrow(_stmt, "endpoint")
        val _columnIndexOfOrganization: Int = getColumnIndexOrThrow(_stmt, "organization")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actorId")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<StoreSnapshot> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoreSnapshot
          val _tmpEndpoint: String
          _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint)
          val _tmpOrganization: String
          _tmpOrganization = _stmt.getText(_columnIndexOfOrganization)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          _item = StoreSnapshot(_tmpEndpoint,_tmpOrganization,_tmpActorId,_tmpCode,_tmpTitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun title(
    endpoint: String,
    organization: String,
    actorId: String,
    code: String,
  ): String? {
    val _sql: String =
        "SELECT title FROM store_snapshot WHERE endpoint = ? AND organization = ? AND actorId = ? AND code = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpoint)
        _argIndex = 2
        _stmt.bindText(_argIndex, organization)
        _argIndex = 3
        _stmt.bindText(_argIndex, actorId)
        _argIndex = 4
        _stmt.bindText(_argIndex, code)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(
    endpoint: String,
    organization: String,
    actorId: String,
  ) {
    val _sql: String =
        "DELETE FROM store_snapshot WHERE endpoint = ? AND organization = ? AND actorId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpoint)
        _argIndex = 2
        _stmt.bindText(_argIndex, organization)
        _argIndex = 3
        _stmt.bindText(_argIndex, actorId)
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
