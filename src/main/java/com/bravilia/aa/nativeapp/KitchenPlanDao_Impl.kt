/*
 * Implements the KitchenPlanDao with Room, caching each CachedKitchenPlan as one row of the
 * kitchen_plan table with scope, day, payload and fetchedAt columns. Every method runs its SQL
 * through performSuspending; the boolean pair is read-only, then in-transaction. save, revoke and
 * prune write inside a transaction, while plan reads without one. Each hand-prepared statement is
 * closed in a finally block, even when binding or stepping throws.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class KitchenPlanDao_Impl(
  __db: RoomDatabase,
) : KitchenPlanDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedKitchenPlan: EntityInsertAdapter<CachedKitchenPlan>
  init {
    this.__db = __db
    // Binds the entity's fields in the same order as the column list; OR REPLACE means a row that
    // clashes on a unique constraint is replaced instead of raising an error.
    this.__insertAdapterOfCachedKitchenPlan = object : EntityInsertAdapter<CachedKitchenPlan>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kitchen_plan` (`scope`,`day`,`payload`,`fetchedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedKitchenPlan) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.fetchedAt)
      }
    }
  }

  public override suspend fun save(plan: CachedKitchenPlan): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCachedKitchenPlan.insert(_connection, plan)
  }

  /**
   * Returns only the first matching row, or null when no row has both the given scope and day.
   */
  public override suspend fun plan(scope: String, day: String): CachedKitchenPlan? {
    val _sql: String = "SELECT * FROM kitchen_plan WHERE scope = ? AND day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        // Resolving the columns by name makes a missing column throw here, before any row is read.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: CachedKitchenPlan?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _result = CachedKitchenPlan(_tmpScope,_tmpDay,_tmpPayload,_tmpFetchedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun revoke(scope: String): Unit {
    val _sql: String = "DELETE FROM kitchen_plan WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // A single step runs the whole DELETE; how many rows were removed is not reported to the
        // caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 12 newest rows for a scope, ordered by fetchedAt with rowid breaking ties. For
   * example, 15 rows deletes the 3 oldest, and 12 or fewer deletes nothing. Other scopes are never
   * touched.
   */
  public override suspend fun prune(scope: String): Unit {
    val _sql: String =
        """
        DELETE FROM kitchen_plan WHERE scope = ? AND rowid NOT IN (
            SELECT rowid FROM kitchen_plan WHERE scope = ? ORDER BY fetchedAt DESC, rowid DESC LIMIT 12
        )
    """.trimIndent()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The scope is bound twice, once for the outer DELETE and once for the subquery, so both
        // filter the same scope.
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
    /**
     * Returns an empty list because every column maps directly to text or long, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
