/*
 * Room's implementation of the preorder DAO, which runs every query through performSuspending on
 * the database it is given. Inserts go through one insert adapter built at construction. Its
 * INSERT OR REPLACE statement binds scope, day, payload and usedAt in that order. Each other query
 * prepares its statement, binds arguments by one-based index and steps it. It then closes the
 * statement in a finally block, so the statement is released even when a bind or read throws.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CulinaryPreorderDao_Impl(
  __db: RoomDatabase,
) : CulinaryPreorderDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCulinaryCachedPreorders: EntityInsertAdapter<CulinaryCachedPreorders>
  init {
    this.__db = __db
    this.__insertAdapterOfCulinaryCachedPreorders = object : EntityInsertAdapter<CulinaryCachedPreorders>() {
      // The column order here must match the bind indexes below: 1 scope, 2 day, 3 payload, 4
      // usedAt.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_preorders` (`scope`,`day`,`payload`,`usedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CulinaryCachedPreorders) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, entity.usedAt)
      }
    }
  }

  /**
   * The flags are isReadOnly and inTransaction, so the insert runs as a write inside a
   * transaction.
   */
  public override suspend fun save(day: CulinaryCachedPreorders): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCulinaryCachedPreorders.insert(_connection, day)
  }

  public override suspend fun day(scope: String, day: String): CulinaryCachedPreorders? {
    val _sql: String = "SELECT * FROM culinary_preorders WHERE scope = ? AND day = ?"
    // This runs read-only and outside a transaction, since it only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        // Indexes are looked up by name because the query selects *. A missing column throws
        // instead of reading the wrong one.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _result: CulinaryCachedPreorders?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          _result = CulinaryCachedPreorders(_tmpScope,_tmpDay,_tmpPayload,_tmpUsedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun revoke(scope: String): Unit {
    val _sql: String = "DELETE FROM culinary_preorders WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // A single step runs the delete, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(scope: String): Unit {
    // trimMargin strips everything up to and including each leading |, which leaves the SQL with
    // its two ? placeholders.
    val _sql: String = """
        |
        |        DELETE FROM culinary_preorders WHERE scope = ? AND rowid NOT IN (
        |            SELECT rowid FROM culinary_preorders WHERE scope = ? ORDER BY usedAt DESC, rowid DESC LIMIT 12
        |        )
        |    
        """
        .trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same scope fills both placeholders, so the 12 rows that are kept are picked from the
        // scope being trimmed.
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
     * No type converters are needed because every column is bound as text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
