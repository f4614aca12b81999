/*
 * Room-style data access for the culinary_overview table, whose cached overview rows are looked up
 * by scope, day and store. Writes (save, clear, touch and both prunes) run through
 * performSuspending as non-read-only and in a transaction; the three queries run read-only without
 * one. Each query builds CulinaryCachedOverview objects column by column, reading a SQL NULL in
 * provisionalFrom as Kotlin null. Rows with an empty store are summary rows and the rest are store
 * rows. Both prunes keep the rows with the highest usedAt, so calling touch before a prune keeps
 * that row.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ClassName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION", "CAST_NEVER_SUCCEEDS", "SalientNativeCodeIncorrectApi")
public class CulinaryOverviewDao_Impl(
  __db: RoomDatabase,
) : CulinaryOverviewDao {
  /**
   * Database whose connections every method borrows through performSuspending; it is never
   * replaced after init.
   */
  private val __db: RoomDatabase

  /**
   * Shared by every save call: it builds the INSERT once and binds one entity per call.
   */
  private val __insertAdapterOfCulinaryCachedOverview: EntityInsertAdapter<CulinaryCachedOverview>
  init {
    this.__db = __db
    this.__insertAdapterOfCulinaryCachedOverview = object : EntityInsertAdapter<CulinaryCachedOverview>() {
      // On a unique or primary key conflict, OR REPLACE deletes the stored row and inserts this
      // one, so save both creates and overwrites a snapshot.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `culinary_overview` (`scope`,`day`,`store`,`serverTime`,`payload`,`usedAt`,`provisionalFrom`) VALUES (?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, `entity`: CulinaryCachedOverview) {
        // Placeholder indexes 1 to 7 follow the column list in createQuery; reordering either side
        // without the other writes values into the wrong columns.
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.day)
        statement.bindText(3, entity.store)
        statement.bindLong(4, entity.serverTime)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.usedAt)
        val _tmpProvisionalFrom: String? = entity.provisionalFrom
        // A null provisionalFrom is stored as SQL NULL, which is what the IS NULL filter in
        // earlierConfirmed and the ordering in storesOnDay test for.
        if (_tmpProvisionalFrom == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProvisionalFrom)
        }
      }
    }
  }

  /**
   * Non-read-only and in a transaction, so the replace is applied as a whole or not at all.
   */
  public override suspend fun save(snapshot: CulinaryCachedOverview): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCulinaryCachedOverview.insert(_connection, snapshot)
  }

  public override suspend fun snapshot(
    scope: String,
    day: String,
    store: String,
  ): CulinaryCachedOverview? {
    // All three keys must match exactly, so a summary lookup passes an empty store.
    val _sql: String = "SELECT * FROM culinary_overview WHERE scope = ? AND day = ? AND store = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether mapping succeeds or throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        // Resolving indexes by name keeps the mapping independent of column order in SELECT *; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfProvisionalFrom: Int = getColumnIndexOrThrow(_stmt, "provisionalFrom")
        val _result: CulinaryCachedOverview?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpServerTime: Long
          _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpProvisionalFrom: String?
          if (_stmt.isNull(_columnIndexOfProvisionalFrom)) {
            _tmpProvisionalFrom = null
          } else {
            _tmpProvisionalFrom = _stmt.getText(_columnIndexOfProvisionalFrom)
          }
          _result = CulinaryCachedOverview(_tmpScope,_tmpDay,_tmpStore,_tmpServerTime,_tmpPayload,_tmpUsedAt,_tmpProvisionalFrom)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun earlierConfirmed(
    scope: String,
    day: String,
    store: String,
  ): List<CulinaryCachedOverview> {
    // Only confirmed rows, where provisionalFrom is NULL, are returned, newest day first. Day is
    // compared as text, so "9" < "10" is false; earlier days are found only if day strings sort as
    // text in date order.
    val _sql: String = "SELECT * FROM culinary_overview WHERE scope = ? AND store = ? AND day < ? AND provisionalFrom IS NULL ORDER BY day DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // Arguments are bound in placeholder order, so store goes second and day third, not in
        // parameter order.
        _stmt.bindText(_argIndex, store)
        _argIndex = 3
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfProvisionalFrom: Int = getColumnIndexOrThrow(_stmt, "provisionalFrom")
        val _result: MutableList<CulinaryCachedOverview> = mutableListOf()
        // No matching rows give an empty list, not null.
        while (_stmt.step()) {
          val _item: CulinaryCachedOverview
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpServerTime: Long
          _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpProvisionalFrom: String?
          if (_stmt.isNull(_columnIndexOfProvisionalFrom)) {
            _tmpProvisionalFrom = null
          } else {
            _tmpProvisionalFrom = _stmt.getText(_columnIndexOfProvisionalFrom)
          }
          _item = CulinaryCachedOverview(_tmpScope,_tmpDay,_tmpStore,_tmpServerTime,_tmpPayload,_tmpUsedAt,_tmpProvisionalFrom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storesOnDay(scope: String, day: String): List<CulinaryCachedOverview> {
    // Excludes summary rows. "provisionalFrom IS NULL" is 1 for confirmed rows and 0 otherwise, so
    // confirmed rows come first and each group is ordered by usedAt, highest first. Example:
    // provisional A (usedAt 50), confirmed B (10), confirmed C (30) give C, B, A.
    val _sql: String = "SELECT * FROM culinary_overview WHERE scope = ? AND day = ? AND store != '' ORDER BY provisionalFrom IS NULL DESC, usedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfProvisionalFrom: Int = getColumnIndexOrThrow(_stmt, "provisionalFrom")
        val _result: MutableList<CulinaryCachedOverview> = mutableListOf()
        while (_stmt.step()) {
          val _item: CulinaryCachedOverview
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpServerTime: Long
          _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpProvisionalFrom: String?
          if (_stmt.isNull(_columnIndexOfProvisionalFrom)) {
            _tmpProvisionalFrom = null
          } else {
            _tmpProvisionalFrom = _stmt.getText(_columnIndexOfProvisionalFrom)
          }
          _item = CulinaryCachedOverview(_tmpScope,_tmpDay,_tmpStore,_tmpServerTime,_tmpPayload,_tmpUsedAt,_tmpProvisionalFrom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes both summary and store rows of the scope in one statement.
   */
  public override suspend fun clear(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM culinary_overview WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // step runs the DELETE once; a scope with no rows changes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets usedAt on the matching row, which decides what the prunes keep. If no row matches,
   * nothing changes and no error is raised.
   */
  public override suspend fun touch(
    scope: String,
    day: String,
    store: String,
    time: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE culinary_overview SET usedAt = ? WHERE scope = ? AND day = ? AND store = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, time)
      _argIndex = 2
      _stmt.bindText(_argIndex, scope)
      _argIndex = 3
      _stmt.bindText(_argIndex, day)
      _argIndex = 4
      _stmt.bindText(_argIndex, store)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps the 4 summary rows of the scope with the highest usedAt and deletes the rest; equal
   * usedAt is decided by the larger rowid. With 6 summary rows 2 are deleted, with 3 none. Store
   * rows are not touched.
   */
  public override suspend fun pruneSummaries(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n"      + "        DELETE FROM culinary_overview WHERE scope = ? AND store = '' AND rowid NOT IN (\n"      + "            SELECT rowid FROM culinary_overview WHERE scope = ? AND store = '' ORDER BY usedAt DESC, rowid DESC LIMIT 4\n"      + "        )\n"      + "    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      // The subquery has its own placeholder, so the same scope is bound a second time.
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same rule for store rows, keeping 12: with 15 store rows in the scope, 3 are deleted. Summary
   * rows are untouched, and so is a store row whose day and store an unsent culinary_draft has.
   */
  public override suspend fun pruneStores(scope: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n"      + "        DELETE FROM culinary_overview WHERE scope = ? AND store != '' AND NOT EXISTS (SELECT 1 FROM culinary_draft WHERE culinary_draft.day = culinary_overview.day AND culinary_draft.store = culinary_overview.store) AND rowid NOT IN (\n"      + "            SELECT rowid FROM culinary_overview WHERE scope = ? AND store != '' ORDER BY usedAt DESC, rowid DESC LIMIT 12\n"      + "        )\n"      + "    "
    // The 12 kept rows are picked among all store rows of the scope, draft-protected ones
    // included, and protected rows beyond those 12 also stay. With 15 rows of which 2 outside the
    // top 12 have drafts, only 1 is deleted. The draft match uses only day and store, not scope.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, scope)
      // A single step runs the whole DELETE, subqueries included.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column is bound and read directly as text or long, so no type converters
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
