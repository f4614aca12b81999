/*
 * Stores and reads one text payload per scope in store_task_snapshots through Room for
 * StoreTaskDao. The constructor keeps the database and builds one reusable insert adapter. put
 * hands each snapshot to that adapter, while read and clear prepare their own statements. put and
 * clear run as writes inside a transaction, and read runs read-only outside one. Each prepared
 * statement is closed in finally, so it is released even when binding or stepping throws.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class StoreTaskDao_Impl(
  __db: RoomDatabase,
) : StoreTaskDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStoreTaskSnapshot: EntityInsertAdapter<StoreTaskSnapshot>
  init {
    this.__db = __db
    this.__insertAdapterOfStoreTaskSnapshot = object : EntityInsertAdapter<StoreTaskSnapshot>() {
      // OR REPLACE means a row that conflicts on a unique key is replaced rather than rejected, so
      // put can be repeated for the same snapshot.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `store_task_snapshots` (`scope`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoreTaskSnapshot) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.payload)
      }
    }
  }

  public override suspend fun put(snapshot: StoreTaskSnapshot): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStoreTaskSnapshot.insert(_connection, snapshot)
  }

  public override suspend fun read(scope: String): String? {
    val _sql: String = "SELECT payload FROM store_task_snapshots WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(scope: String) {
    val _sql: String = "DELETE FROM store_task_snapshots WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // DELETE returns no rows, so step's result is ignored; a scope with nothing stored simply
        // deletes nothing.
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
