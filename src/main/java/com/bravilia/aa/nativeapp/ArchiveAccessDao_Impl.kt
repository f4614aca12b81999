/*
 * Implements the scope-flag DAO on top of a RoomDatabase. Writes go through one insert adapter
 * that is built once in init and reused; reads prepare a fresh statement on each call. Both run
 * inside performSuspending: save as a writable transaction, and the lookup as a read-only call
 * outside a transaction.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ArchiveAccessDao_Impl(
  __db: RoomDatabase,
) : ArchiveAccessDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfArchiveAccess: EntityInsertAdapter<ArchiveAccess>
  init {
    this.__db = __db
    this.__insertAdapterOfArchiveAccess = object : EntityInsertAdapter<ArchiveAccess>() {
      // REPLACE means a second save for the same scope overwrites its flag instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `archive_access` (`scope`,`allowed`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ArchiveAccess) {
        statement.bindText(1, entity.scope)
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        val _tmp: Int = if (entity.allowed) 1 else 0
        statement.bindLong(2, _tmp.toLong())
      }
    }
  }

  public override suspend fun save(access: ArchiveAccess): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfArchiveAccess.insert(_connection, access)
  }

  public override suspend fun allowed(scope: String): Boolean? {
    val _sql: String = "SELECT allowed FROM archive_access WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Boolean?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          val _tmpOptBoolean: Boolean?
          if (_tmp == null) {
            _tmpOptBoolean = null
          } else {
            // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
            _tmpOptBoolean = _tmp != 0
          }
          _result = _tmpOptBoolean
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
