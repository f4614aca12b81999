/*
 * Implements the culinary history DAO on a RoomDatabase with statements bound by hand. Every
 * method runs its work through performSuspending: save, revoke and prune run writable inside a
 * transaction, while page runs read-only outside one. Queries prepare a fresh statement per call,
 * bind arguments by 1-based position and close the statement in a finally block. Inserts instead
 * reuse one adapter built in init. Column names and positions here must stay in step with the SQL
 * in CulinaryHistoryDao and with the culinary_history table.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class CulinaryHistoryDao_Impl(
  __db: RoomDatabase,
) : CulinaryHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCulinaryCachedHistory: EntityInsertAdapter<CulinaryCachedHistory>
  init {
    this.__db = __db
    // The adapter holds the insert SQL and its binding, and save reuses it for every row.
    this.__insertAdapterOfCulinaryCachedHistory = object : EntityInsertAdapter<CulinaryCachedHistory>() {
      // The placeholder order must match the bind indices below, and OR REPLACE matches the DAO's
      // REPLACE conflict strategy.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_history` (`scope`,`day`,`store`,`product`,`before`,`payload`,`usedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CulinaryCachedHistory) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.store)
        statement.bindText(4, entity.product)
        statement.bindText(5, entity.before)
        statement.bindText(6, entity.payload)
        // usedAt is the only integer column, and prune orders rows by it.
        statement.bindLong(7, entity.usedAt)
      }
    }
  }

  public override suspend fun save(page: CulinaryCachedHistory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCulinaryCachedHistory.insert(_connection, page)
  }

  public override suspend fun page(
    scope: String,
    day: String,
    store: String,
    product: String,
    before: String,
  ): CulinaryCachedHistory? {
    // Each placeholder is bound in order 1 to 5 below, so the column list and the bindings must
    // change together.
    val _sql: String = "SELECT * FROM culinary_history WHERE scope = ? AND day = ? AND store = ? AND product = ? AND before = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        _argIndex = 4
        _stmt.bindText(_argIndex, product)
        _argIndex = 5
        _stmt.bindText(_argIndex, before)
        // Column indices are looked up by name because SELECT * follows the table's column order;
        // a missing column throws.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfBefore: Int = getColumnIndexOrThrow(_stmt, "before")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _result: CulinaryCachedHistory?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpBefore: String
          _tmpBefore = _stmt.getText(_columnIndexOfBefore)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          _result = CulinaryCachedHistory(_tmpScope,_tmpDay,_tmpStore,_tmpProduct,_tmpBefore,_tmpPayload,_tmpUsedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun revoke(
    scope: String,
    store: String,
    product: String,
  ): Unit {
    val _sql: String = "DELETE FROM culinary_history WHERE scope = ? AND store = ? AND product = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, product)
        // One step runs the delete, which removes that store and product's rows for every day and
        // before value.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(scope: String): Unit {
    // trimMargin strips the leading bars, leaving the same delete as CulinaryHistoryDao.prune.
    // That query uses :scope twice, so here it becomes two positional parameters.
    val _sql: String = """
        |
        |        DELETE FROM culinary_history WHERE scope = ? AND rowid NOT IN (
        |            SELECT rowid FROM culinary_history WHERE scope = ? ORDER BY usedAt DESC, rowid DESC LIMIT 24
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // The second binding fills the subquery's scope, so both parts of the delete use the same
        // scope.
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This list is empty because every column is text or a long, and those need no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
