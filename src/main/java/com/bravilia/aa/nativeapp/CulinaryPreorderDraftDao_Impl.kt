/*
 * Persists culinary preorder drafts in the culinary_preorder_draft SQLite table through Room,
 * implementing CulinaryPreorderDraftDao. save writes a whole draft with insert-or-replace inside a
 * write transaction, discard deletes one draft by scope, id and operation, and the read methods
 * run read-only queries filtered by scope. The three row-reading methods repeat the same
 * column-by-column mapping back into CulinaryPreorderDraft. The status column round-trips through
 * the two private converters at the end, so stored status text must be exactly one of the enum
 * names. Every statement is prepared per call and closed in a finally block, so none outlives its
 * query.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ANNOTATION", "DEPRECATION", "FunctionName", "LocalVariableName", "RedundantSuppression", "SpellCheckingInspection")
public class CulinaryPreorderDraftDao_Impl(
  __db: RoomDatabase,
) : CulinaryPreorderDraftDao {
  /**
   * The Room database that every method passes to performSuspending; it is assigned once in init
   * and never replaced.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Insert adapter shared by every save call: createQuery supplies the SQL and bind fills its 18
   * placeholders from one draft. Because the statement is INSERT OR REPLACE, saving a draft whose
   * row conflicts on a key or unique constraint replaces that row instead of failing, so save
   * serves both for new drafts and for updates.
   */
  private val __insertAdapterOfCulinaryPreorderDraft: EntityInsertAdapter<CulinaryPreorderDraft> =
      object : EntityInsertAdapter<CulinaryPreorderDraft>() {
    // The column order in this list fixes the placeholder positions used in bind, so adding or
    // moving a column means renumbering every bind call below.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `culinary_preorder_draft` (`scope`,`id`,`operation`,`version`,`sourceDay`,`day`,`storeCode`,`store`,`productId`,`product`,`due`,`weight`,`note`,`creator`,`cancelled`,`status`,`failureMessage`,`flutterQueueOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds by 1-based position, and each number must match the column at that position in
    // createQuery.
    protected override fun bind(statement: SQLiteStatement, entity: CulinaryPreorderDraft) {
      statement.bindText(1, entity.scope)
      statement.bindText(2, entity.id)
      statement.bindText(3, entity.operation)
      statement.bindLong(4, entity.version.toLong())
      statement.bindText(5, entity.sourceDay)
      statement.bindText(6, entity.day)
      statement.bindText(7, entity.storeCode)
      statement.bindText(8, entity.store)
      statement.bindText(9, entity.productId)
      statement.bindText(10, entity.product)
      statement.bindText(11, entity.due)
      statement.bindText(12, entity.weight)
      statement.bindText(13, entity.note)
      statement.bindText(14, entity.creator)
      // cancelled is written as 1 for true and 0 for false, and the readers treat any nonzero
      // value as true.
      val _tmp: Int = if (entity.cancelled) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      // Status is stored as its enum name, so Pending becomes the text "Pending" and the readers
      // can turn it back with the string-to-enum converter.
      statement.bindText(16, __CulinaryPreorderDraftStatus_enumToString(entity.status))
      val _tmpFailureMessage: String? = entity.failureMessage
      // bindText takes a non-null String, so a missing failure message is bound explicitly as SQL
      // NULL instead.
      if (_tmpFailureMessage == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpFailureMessage)
      }
      // The same applies to the queue order, and a NULL here places the draft after all ordered
      // drafts in pending.
      val _tmpFlutterQueueOrder: Long? = entity.flutterQueueOrder
      if (_tmpFlutterQueueOrder == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpFlutterQueueOrder)
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction, and suspends until the row is stored.
   */
  public override suspend fun save(draft: CulinaryPreorderDraft): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCulinaryPreorderDraft.insert(_connection, draft)
  }

  /**
   * Returns the drafts of one scope whose day or sourceDay equals day, sorted by due and then by
   * storeCode, product and id. For example, two drafts with the same due and storeCode come out in
   * product text order. When nothing matches, the result is an empty list.
   */
  public override suspend fun drafts(scope: String, day: String): List<CulinaryPreorderDraft> {
    val _sql: String =
        "SELECT * FROM culinary_preorder_draft WHERE scope = ? AND (day = ? OR sourceDay = ?) ORDER BY due, storeCode, product, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // The same day value fills both placeholders 2 and 3, one for each side of the OR.
        _stmt.bindText(_argIndex, day)
        _argIndex = 3
        _stmt.bindText(_argIndex, day)
        // Column positions are resolved by name once, before the loop, and a missing column throws
        // here instead of producing a wrong row.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSourceDay: Int = getColumnIndexOrThrow(_stmt, "sourceDay")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfDue: Int = getColumnIndexOrThrow(_stmt, "due")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCancelled: Int = getColumnIndexOrThrow(_stmt, "cancelled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureMessage: Int = getColumnIndexOrThrow(_stmt, "failureMessage")
        val _columnIndexOfFlutterQueueOrder: Int = getColumnIndexOrThrow(_stmt, "flutterQueueOrder")
        val _result: MutableList<CulinaryPreorderDraft> = mutableListOf()
        // Each step advances to the next row, and the loop ends when step returns false after the
        // last row.
        while (_stmt.step()) {
          val _item: CulinaryPreorderDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpVersion: Int
          // version is read as a Long and narrowed with toInt to fit the Int field that bind wrote
          // with toLong.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpSourceDay: String
          _tmpSourceDay = _stmt.getText(_columnIndexOfSourceDay)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStoreCode: String
          _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpDue: String
          _tmpDue = _stmt.getText(_columnIndexOfDue)
          val _tmpWeight: String
          _tmpWeight = _stmt.getText(_columnIndexOfWeight)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCancelled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCancelled).toInt()
          // Any nonzero stored value counts as cancelled, which matches the 1/0 written by bind.
          _tmpCancelled = _tmp != 0
          val _tmpStatus: CulinaryPreorderDraftStatus
          // Text that is not a known status name throws IllegalArgumentException, which aborts the
          // whole query.
          _tmpStatus = __CulinaryPreorderDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          // isNull is checked first so that a NULL column becomes a Kotlin null instead of being
          // read with getText.
          val _tmpFailureMessage: String?
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage)
          }
          val _tmpFlutterQueueOrder: Long?
          if (_stmt.isNull(_columnIndexOfFlutterQueueOrder)) {
            _tmpFlutterQueueOrder = null
          } else {
            _tmpFlutterQueueOrder = _stmt.getLong(_columnIndexOfFlutterQueueOrder)
          }
          _item =
              CulinaryPreorderDraft(_tmpScope,_tmpId,_tmpOperation,_tmpVersion,_tmpSourceDay,_tmpDay,_tmpStoreCode,_tmpStore,_tmpProductId,_tmpProduct,_tmpDue,_tmpWeight,_tmpNote,_tmpCreator,_tmpCancelled,_tmpStatus,_tmpFailureMessage,_tmpFlutterQueueOrder)
          _result.add(_item)
        }
        // The list is the value of the block, so performSuspending returns it after finally has
        // closed the statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every draft in scope whose status differs from excluded. The ORDER BY puts drafts that
   * have a flutterQueueOrder first, in ascending order, and those without one last, because the IS
   * NULL test sorts false (0) before true (1). Ties fall back to due, storeCode, product and id.
   * For example, queue orders 5, null and 2 come out as 2, 5, null.
   */
  public override suspend fun pending(scope: String,
      excluded: CulinaryPreorderDraftStatus): List<CulinaryPreorderDraft> {
    val _sql: String =
        "\n        SELECT * FROM culinary_preorder_draft WHERE scope = ? AND status != ?\n        ORDER BY flutterQueueOrder IS NULL, flutterQueueOrder, due, storeCode, product, id\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // excluded goes through the same enum-to-name converter that save uses, so it is compared
        // against stored text such as "Conflict".
        _stmt.bindText(_argIndex, __CulinaryPreorderDraftStatus_enumToString(excluded))
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSourceDay: Int = getColumnIndexOrThrow(_stmt, "sourceDay")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfDue: Int = getColumnIndexOrThrow(_stmt, "due")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCancelled: Int = getColumnIndexOrThrow(_stmt, "cancelled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureMessage: Int = getColumnIndexOrThrow(_stmt, "failureMessage")
        val _columnIndexOfFlutterQueueOrder: Int = getColumnIndexOrThrow(_stmt, "flutterQueueOrder")
        val _result: MutableList<CulinaryPreorderDraft> = mutableListOf()
        // The row mapping is identical to the one in drafts and draft, so a change to any column
        // must be made in all three readers.
        while (_stmt.step()) {
          val _item: CulinaryPreorderDraft
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpSourceDay: String
          _tmpSourceDay = _stmt.getText(_columnIndexOfSourceDay)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStoreCode: String
          _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpDue: String
          _tmpDue = _stmt.getText(_columnIndexOfDue)
          val _tmpWeight: String
          _tmpWeight = _stmt.getText(_columnIndexOfWeight)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCancelled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCancelled).toInt()
          _tmpCancelled = _tmp != 0
          val _tmpStatus: CulinaryPreorderDraftStatus
          _tmpStatus = __CulinaryPreorderDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpFailureMessage: String?
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage)
          }
          val _tmpFlutterQueueOrder: Long?
          if (_stmt.isNull(_columnIndexOfFlutterQueueOrder)) {
            _tmpFlutterQueueOrder = null
          } else {
            _tmpFlutterQueueOrder = _stmt.getLong(_columnIndexOfFlutterQueueOrder)
          }
          _item =
              CulinaryPreorderDraft(_tmpScope,_tmpId,_tmpOperation,_tmpVersion,_tmpSourceDay,_tmpDay,_tmpStoreCode,_tmpStore,_tmpProductId,_tmpProduct,_tmpDue,_tmpWeight,_tmpNote,_tmpCreator,_tmpCancelled,_tmpStatus,_tmpFailureMessage,_tmpFlutterQueueOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest flutterQueueOrder stored for scope, or null when no draft in scope has
   * one. MAX skips NULL values and yields NULL when none remain: orders null, 3 and 7 give 7, and
   * a scope with no rows gives null.
   */
  public override suspend fun lastFlutterQueueOrder(scope: String): Long? {
    val _sql: String = "SELECT MAX(flutterQueueOrder) FROM culinary_preorder_draft WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // An aggregate without GROUP BY yields one row whose column 0 holds the MAX. If step ever
        // returned no row, the result would be null as well.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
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

  /**
   * Looks up one draft by scope and id and returns null when none matches. step is called only
   * once, so only the first matching row is mapped.
   */
  public override suspend fun draft(scope: String, id: String): CulinaryPreorderDraft? {
    val _sql: String = "SELECT * FROM culinary_preorder_draft WHERE scope = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSourceDay: Int = getColumnIndexOrThrow(_stmt, "sourceDay")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfDue: Int = getColumnIndexOrThrow(_stmt, "due")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCancelled: Int = getColumnIndexOrThrow(_stmt, "cancelled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureMessage: Int = getColumnIndexOrThrow(_stmt, "failureMessage")
        val _columnIndexOfFlutterQueueOrder: Int = getColumnIndexOrThrow(_stmt, "flutterQueueOrder")
        val _result: CulinaryPreorderDraft?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpSourceDay: String
          _tmpSourceDay = _stmt.getText(_columnIndexOfSourceDay)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStoreCode: String
          _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProduct: String
          _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          val _tmpDue: String
          _tmpDue = _stmt.getText(_columnIndexOfDue)
          val _tmpWeight: String
          _tmpWeight = _stmt.getText(_columnIndexOfWeight)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCancelled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCancelled).toInt()
          _tmpCancelled = _tmp != 0
          val _tmpStatus: CulinaryPreorderDraftStatus
          _tmpStatus = __CulinaryPreorderDraftStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpFailureMessage: String?
          if (_stmt.isNull(_columnIndexOfFailureMessage)) {
            _tmpFailureMessage = null
          } else {
            _tmpFailureMessage = _stmt.getText(_columnIndexOfFailureMessage)
          }
          val _tmpFlutterQueueOrder: Long?
          if (_stmt.isNull(_columnIndexOfFlutterQueueOrder)) {
            _tmpFlutterQueueOrder = null
          } else {
            _tmpFlutterQueueOrder = _stmt.getLong(_columnIndexOfFlutterQueueOrder)
          }
          _result =
              CulinaryPreorderDraft(_tmpScope,_tmpId,_tmpOperation,_tmpVersion,_tmpSourceDay,_tmpDay,_tmpStoreCode,_tmpStore,_tmpProductId,_tmpProduct,_tmpDue,_tmpWeight,_tmpNote,_tmpCreator,_tmpCancelled,_tmpStatus,_tmpFailureMessage,_tmpFlutterQueueOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the draft only when scope, id and operation all match, so a draft stored under another
   * operation stays. Matching no row is not an error and leaves the table unchanged. The delete
   * runs as a write inside a transaction.
   */
  public override suspend fun discard(
    scope: String,
    id: String,
    operation: String,
  ): Unit {
    val _sql: String =
        "DELETE FROM culinary_preorder_draft WHERE scope = ? AND id = ? AND operation = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, operation)
        // A single step executes the DELETE, and since it yields no rows, nothing is read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each status to its exact name for storage. The when is exhaustive, so a new enum constant
   * fails to compile until a branch is added here.
   */
  private fun __CulinaryPreorderDraftStatus_enumToString(`value`: CulinaryPreorderDraftStatus):
      String = when (`value`) {
    CulinaryPreorderDraftStatus.Local -> "Local"
    CulinaryPreorderDraftStatus.Pending -> "Pending"
    CulinaryPreorderDraftStatus.Conflict -> "Conflict"
  }

  /**
   * This is the inverse of enumToString and matches case-sensitively, so "pending" or any name not
   * listed throws. A new constant needs a branch here as well.
   */
  private fun __CulinaryPreorderDraftStatus_stringToEnum(`value`: String):
      CulinaryPreorderDraftStatus = when (`value`) {
    "Local" -> CulinaryPreorderDraftStatus.Local
    "Pending" -> CulinaryPreorderDraftStatus.Pending
    "Conflict" -> CulinaryPreorderDraftStatus.Conflict
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + `value`)
  }

  public companion object {
    /**
     * The DAO needs no type converters because status is converted by the private functions above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
