/*
 * Stores and reads entries of the no_sales_snapshot SQLite table through Room. Each NoSalesEntry
 * is flattened into one 26-column row: three entry-level fields, then the 23 fields of its
 * NoSalesWireRow. On read, the wire row is rebuilt first and the entry after it. Writes use two
 * insert adapters built once in init: one aborts on conflict and serves batch inserts, the other
 * replaces on conflict and serves single records. Reads prepare a statement per call, bind
 * parameters, resolve column indices by name and map each result row. Every method filters on the
 * scope string; write paths run in a transaction on a writable connection, read paths on a
 * read-only connection without one, and every prepared statement is closed in a finally block.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlin.reflect.KClass

/**
 * Implements NoSalesDao on a RoomDatabase. It holds only the database and two insert adapters, all
 * assigned once in init and never reassigned, so each call's working state lives in its own
 * connection and statement rather than in this object.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NoSalesDao_Impl(
  __db: RoomDatabase,
) : NoSalesDao {
  /**
   * Every method borrows connections from this database through performBlocking or
   * performSuspending; no SQL runs on it directly outside those calls.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertBatch. Its statement is INSERT OR ABORT, so a row that collides with an
   * existing one fails the statement instead of overwriting the stored row.
   */
  private val __insertAdapterOfNoSalesEntry: EntityInsertAdapter<NoSalesEntry>

  /**
   * Used only by putRecord. It binds the same 26 columns in the same order as the batch adapter,
   * but with INSERT OR REPLACE, so a colliding row is removed and the new one written in its
   * place.
   */
  private val __insertAdapterOfNoSalesEntry_1: EntityInsertAdapter<NoSalesEntry>
  /**
   * Both adapters must bind in exactly the order of their column lists. Their bind bodies are
   * identical, so a column added to one must be added to the other at the same placeholder index,
   * and to the four SELECT mappings as well.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfNoSalesEntry = object : EntityInsertAdapter<NoSalesEntry>() {
      // The column list fixes the placeholder numbers. The entry fields scope, recentlyConfirmed
      // and resetPreviousCheckedAt take 1 to 3, and the wire row's 23 fields take 4 to 26, which
      // matches the 26 question marks.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `no_sales_snapshot` (`scope`,`recentlyConfirmed`,`resetPreviousCheckedAt`,`id`,`productId`,`barcode`,`productName`,`storeCode`,`showcase`,`priceTag`,`availability`,`requestQuantity`,`createdAt`,`checkedAt`,`userId`,`userName`,`photoUrl`,`synced`,`requestStatus`,`priceTagType`,`priceTagQuantity`,`pickingCollected`,`showcaseMissing`,`priceTagMissing`,`excludeUntil`,`requestQuantityDecimal`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Every index from 1 to 26 is written on each call, either with a value or with NULL. When
      // the statement is reused for the next entity of a list, no value from the previous entity
      // carries over.
      protected override fun bind(statement: SQLiteStatement, entity: NoSalesEntry) {
        // scope is non-null and bound as text. It is the value every query and delete in this
        // class filters on.
        statement.bindText(1, entity.scope)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. confirmed() depends
        // on this, because it matches recentlyConfirmed = 1 exactly.
        val _tmp: Int = if (entity.recentlyConfirmed) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // A null value becomes SQL NULL, not an empty string, so on read isNull can tell "absent"
        // apart from an empty value.
        val _tmpResetPreviousCheckedAt: String? = entity.resetPreviousCheckedAt
        if (_tmpResetPreviousCheckedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpResetPreviousCheckedAt)
        }
        // From here the nested wire row is spread over columns 4 to 26; NoSalesEntry itself holds
        // it as a single property.
        val _tmpRow: NoSalesWireRow = entity.row
        // id, productId and storeCode have non-null types and are bound without a null branch.
        // storeCode is what productRecords, checksForProduct and restrictTo filter on.
        statement.bindText(4, _tmpRow.id)
        statement.bindText(5, _tmpRow.productId)
        val _tmpBarcode: String? = _tmpRow.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBarcode)
        }
        val _tmpProductName: String? = _tmpRow.productName
        if (_tmpProductName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProductName)
        }
        statement.bindText(8, _tmpRow.storeCode)
        // Int fields are widened to Long for bindLong. The read path narrows them back with toInt.
        val _tmpShowcase: Int? = _tmpRow.showcase
        if (_tmpShowcase == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpShowcase.toLong())
        }
        val _tmpPriceTag: Int? = _tmpRow.priceTag
        if (_tmpPriceTag == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPriceTag.toLong())
        }
        val _tmpAvailability: Int? = _tmpRow.availability
        if (_tmpAvailability == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpAvailability.toLong())
        }
        // requestQuantity is already a Long and binds without widening. A separate decimal form of
        // the quantity is stored as text in column 26.
        val _tmpRequestQuantity: Long? = _tmpRow.requestQuantity
        if (_tmpRequestQuantity == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRequestQuantity)
        }
        val _tmpCreatedAt: String? = _tmpRow.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCreatedAt)
        }
        val _tmpCheckedAt: String? = _tmpRow.checkedAt
        if (_tmpCheckedAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpCheckedAt)
        }
        val _tmpUserId: String? = _tmpRow.userId
        if (_tmpUserId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpUserId)
        }
        val _tmpUserName: String? = _tmpRow.userName
        if (_tmpUserName == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpUserName)
        }
        val _tmpPhotoUrl: String? = _tmpRow.photoUrl
        if (_tmpPhotoUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpPhotoUrl)
        }
        // synced is a non-null Int, so it is always written as a number and never as NULL.
        statement.bindLong(18, _tmpRow.synced.toLong())
        val _tmpRequestStatus: String? = _tmpRow.requestStatus
        if (_tmpRequestStatus == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpRequestStatus)
        }
        val _tmpPriceTagType: String? = _tmpRow.priceTagType
        if (_tmpPriceTagType == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpPriceTagType)
        }
        val _tmpPriceTagQuantity: String? = _tmpRow.priceTagQuantity
        if (_tmpPriceTagQuantity == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpPriceTagQuantity)
        }
        // These booleans have three states. Null stays NULL, true becomes 1 and false 0, so a
        // later read can tell "unknown" apart from false.
        val _tmpPickingCollected: Boolean? = _tmpRow.pickingCollected
        val _tmp_2: Int?
        if (_tmpPickingCollected == null) {
          _tmp_2 = null
        } else {
          _tmp_2 = if (_tmpPickingCollected) 1 else 0
        }
        if (_tmp_2 == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmp_2.toLong())
        }
        // Same three-state encoding as pickingCollected, in column 23.
        val _tmpShowcaseMissing: Boolean? = _tmpRow.showcaseMissing
        val _tmp_3: Int?
        if (_tmpShowcaseMissing == null) {
          _tmp_3 = null
        } else {
          _tmp_3 = if (_tmpShowcaseMissing) 1 else 0
        }
        if (_tmp_3 == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmp_3.toLong())
        }
        // Same three-state encoding again, in column 24.
        val _tmpPriceTagMissing: Boolean? = _tmpRow.priceTagMissing
        val _tmp_4: Int?
        if (_tmpPriceTagMissing == null) {
          _tmp_4 = null
        } else {
          _tmp_4 = if (_tmpPriceTagMissing) 1 else 0
        }
        if (_tmp_4 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmp_4.toLong())
        }
        val _tmpExcludeUntil: String? = _tmpRow.excludeUntil
        if (_tmpExcludeUntil == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpExcludeUntil)
        }
        // The decimal quantity is stored as text, so the column does no floating-point rounding: a
        // string such as "1.50" reads back exactly as written, trailing zero included.
        val _tmpRequestQuantityDecimal: String? = _tmpRow.requestQuantityDecimal
        if (_tmpRequestQuantityDecimal == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpRequestQuantityDecimal)
        }
      }
    }
    // Replace-on-conflict adapter. Its bind body mirrors the first adapter line for line, so
    // entries written by insertBatch and by putRecord are stored identically.
    this.__insertAdapterOfNoSalesEntry_1 = object : EntityInsertAdapter<NoSalesEntry>() {
      // On a collision with a uniqueness constraint, REPLACE deletes the existing row before
      // inserting. For a single entry, putRecord therefore behaves as an insert-or-overwrite.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `no_sales_snapshot` (`scope`,`recentlyConfirmed`,`resetPreviousCheckedAt`,`id`,`productId`,`barcode`,`productName`,`storeCode`,`showcase`,`priceTag`,`availability`,`requestQuantity`,`createdAt`,`checkedAt`,`userId`,`userName`,`photoUrl`,`synced`,`requestStatus`,`priceTagType`,`priceTagQuantity`,`pickingCollected`,`showcaseMissing`,`priceTagMissing`,`excludeUntil`,`requestQuantityDecimal`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Same rules as the batch adapter: booleans become 1 or 0, absent optional values become
      // NULL, and strings are bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: NoSalesEntry) {
        statement.bindText(1, entity.scope)
        val _tmp: Int = if (entity.recentlyConfirmed) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // Nullable entry-level text goes to placeholder 3, just as in the batch adapter.
        val _tmpResetPreviousCheckedAt: String? = entity.resetPreviousCheckedAt
        if (_tmpResetPreviousCheckedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpResetPreviousCheckedAt)
        }
        // The wire row fills placeholders 4 to 26 in the order of the column list in createQuery.
        val _tmpRow: NoSalesWireRow = entity.row
        statement.bindText(4, _tmpRow.id)
        statement.bindText(5, _tmpRow.productId)
        val _tmpBarcode: String? = _tmpRow.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBarcode)
        }
        val _tmpProductName: String? = _tmpRow.productName
        if (_tmpProductName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpProductName)
        }
        statement.bindText(8, _tmpRow.storeCode)
        val _tmpShowcase: Int? = _tmpRow.showcase
        if (_tmpShowcase == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpShowcase.toLong())
        }
        val _tmpPriceTag: Int? = _tmpRow.priceTag
        if (_tmpPriceTag == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPriceTag.toLong())
        }
        val _tmpAvailability: Int? = _tmpRow.availability
        if (_tmpAvailability == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpAvailability.toLong())
        }
        val _tmpRequestQuantity: Long? = _tmpRow.requestQuantity
        if (_tmpRequestQuantity == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRequestQuantity)
        }
        val _tmpCreatedAt: String? = _tmpRow.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCreatedAt)
        }
        val _tmpCheckedAt: String? = _tmpRow.checkedAt
        if (_tmpCheckedAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpCheckedAt)
        }
        val _tmpUserId: String? = _tmpRow.userId
        if (_tmpUserId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpUserId)
        }
        val _tmpUserName: String? = _tmpRow.userName
        if (_tmpUserName == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpUserName)
        }
        val _tmpPhotoUrl: String? = _tmpRow.photoUrl
        if (_tmpPhotoUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpPhotoUrl)
        }
        // Non-null Int, always bound as a number.
        statement.bindLong(18, _tmpRow.synced.toLong())
        val _tmpRequestStatus: String? = _tmpRow.requestStatus
        if (_tmpRequestStatus == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpRequestStatus)
        }
        val _tmpPriceTagType: String? = _tmpRow.priceTagType
        if (_tmpPriceTagType == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpPriceTagType)
        }
        val _tmpPriceTagQuantity: String? = _tmpRow.priceTagQuantity
        if (_tmpPriceTagQuantity == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpPriceTagQuantity)
        }
        // Three-state boolean: NULL for null, otherwise 1 or 0.
        val _tmpPickingCollected: Boolean? = _tmpRow.pickingCollected
        val _tmp_2: Int?
        if (_tmpPickingCollected == null) {
          _tmp_2 = null
        } else {
          _tmp_2 = if (_tmpPickingCollected) 1 else 0
        }
        if (_tmp_2 == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmp_2.toLong())
        }
        val _tmpShowcaseMissing: Boolean? = _tmpRow.showcaseMissing
        val _tmp_3: Int?
        if (_tmpShowcaseMissing == null) {
          _tmp_3 = null
        } else {
          _tmp_3 = if (_tmpShowcaseMissing) 1 else 0
        }
        if (_tmp_3 == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmp_3.toLong())
        }
        val _tmpPriceTagMissing: Boolean? = _tmpRow.priceTagMissing
        val _tmp_4: Int?
        if (_tmpPriceTagMissing == null) {
          _tmp_4 = null
        } else {
          _tmp_4 = if (_tmpPriceTagMissing) 1 else 0
        }
        if (_tmp_4 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmp_4.toLong())
        }
        val _tmpExcludeUntil: String? = _tmpRow.excludeUntil
        if (_tmpExcludeUntil == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpExcludeUntil)
        }
        // Last placeholder. The count of bound indices, 26, must equal the number of columns and
        // question marks.
        val _tmpRequestQuantityDecimal: String? = _tmpRow.requestQuantityDecimal
        if (_tmpRequestQuantityDecimal == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpRequestQuantityDecimal)
        }
      }
    }
  }

  /**
   * Runs synchronously on the calling thread, with a writable connection inside a transaction (the
   * false and true flags). Every row goes through the ABORT adapter. If any row hits a conflict,
   * the exception leaves the block and the transaction is not committed, so no row of that batch
   * is kept. An empty list opens the transaction and inserts nothing.
   */
  public override fun insertBatch(rows: List<NoSalesEntry>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfNoSalesEntry.insert(_connection, rows)
  }

  /**
   * Suspends instead of blocking and writes one entry with the REPLACE adapter inside a
   * transaction. Calling it twice with entries that collide on a unique key leaves one row holding
   * the second call's values.
   */
  public override suspend fun putRecord(row: NoSalesEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfNoSalesEntry_1.insert(_connection, row)
  }

  /**
   * Uses a read-only connection without a transaction (the true and false flags). Returns every
   * entry of one scope; a scope with no entries yields an empty list.
   */
  public override suspend fun rows(scope: String): List<NoSalesEntry> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM no_sales_snapshot WHERE scope = ? ORDER BY storeCode, checkedAt DESC, id"
    // Prepared for each call and closed in finally, so the statement is released even when
    // binding, stepping or mapping throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Parameters are 1-based; the scope fills the single placeholder.
      _stmt.bindText(_argIndex, scope)
      // Indices are looked up by column name once, before stepping, so the mapping does not depend
      // on the column order that SELECT * returns. A column missing from the table makes
      // getColumnIndexOrThrow throw before any row is read.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfRecentlyConfirmed: Int = getColumnIndexOrThrow(_stmt, "recentlyConfirmed")
      val _columnIndexOfResetPreviousCheckedAt: Int = getColumnIndexOrThrow(_stmt,
          "resetPreviousCheckedAt")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
      val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
      val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
      val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
      val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
      val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
      val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
      val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
      val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _columnIndexOfRequestStatus: Int = getColumnIndexOrThrow(_stmt, "requestStatus")
      val _columnIndexOfPriceTagType: Int = getColumnIndexOrThrow(_stmt, "priceTagType")
      val _columnIndexOfPriceTagQuantity: Int = getColumnIndexOrThrow(_stmt, "priceTagQuantity")
      val _columnIndexOfPickingCollected: Int = getColumnIndexOrThrow(_stmt, "pickingCollected")
      val _columnIndexOfShowcaseMissing: Int = getColumnIndexOrThrow(_stmt, "showcaseMissing")
      val _columnIndexOfPriceTagMissing: Int = getColumnIndexOrThrow(_stmt, "priceTagMissing")
      val _columnIndexOfExcludeUntil: Int = getColumnIndexOrThrow(_stmt, "excludeUntil")
      val _columnIndexOfRequestQuantityDecimal: Int = getColumnIndexOrThrow(_stmt,
          "requestQuantityDecimal")
      // Filled in cursor order, so the list keeps the sequence set by ORDER BY.
      val _result: MutableList<NoSalesEntry> = mutableListOf()
      // step() returns false once the rows are exhausted. A scope with no rows skips the loop and
      // returns the empty list.
      while (_stmt.step()) {
        val _item: NoSalesEntry
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpRecentlyConfirmed: Boolean
        val _tmp: Int
        // Any non-zero number counts as true. A stored 2 reads back as true, even though writes
        // only produce 1 or 0.
        _tmp = _stmt.getLong(_columnIndexOfRecentlyConfirmed).toInt()
        _tmpRecentlyConfirmed = _tmp != 0
        // Each nullable column is checked with isNull before getText, so SQL NULL becomes Kotlin
        // null.
        val _tmpResetPreviousCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfResetPreviousCheckedAt)) {
          _tmpResetPreviousCheckedAt = null
        } else {
          _tmpResetPreviousCheckedAt = _stmt.getText(_columnIndexOfResetPreviousCheckedAt)
        }
        // Non-null columns are read without an isNull check, because the entity properties require
        // a value.
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProductId: String
        _tmpProductId = _stmt.getText(_columnIndexOfProductId)
        val _tmpBarcode: String?
        if (_stmt.isNull(_columnIndexOfBarcode)) {
          _tmpBarcode = null
        } else {
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
        }
        val _tmpProductName: String?
        if (_stmt.isNull(_columnIndexOfProductName)) {
          _tmpProductName = null
        } else {
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
        }
        val _tmpStoreCode: String
        _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
        val _tmpShowcase: Int?
        if (_stmt.isNull(_columnIndexOfShowcase)) {
          _tmpShowcase = null
        } else {
          // toInt keeps only the low 32 bits of the stored Long, so a value outside the Int range
          // wraps: 4294967297 reads back as 1. Values written by this DAO come from Int and stay
          // in range.
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
        }
        val _tmpPriceTag: Int?
        if (_stmt.isNull(_columnIndexOfPriceTag)) {
          _tmpPriceTag = null
        } else {
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
        }
        val _tmpAvailability: Int?
        if (_stmt.isNull(_columnIndexOfAvailability)) {
          _tmpAvailability = null
        } else {
          _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
        }
        val _tmpRequestQuantity: Long?
        if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
          _tmpRequestQuantity = null
        } else {
          // Read as a Long directly to match the Long? property, so requestQuantity is never
          // narrowed.
          _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfCheckedAt)) {
          _tmpCheckedAt = null
        } else {
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
        }
        val _tmpUserId: String?
        if (_stmt.isNull(_columnIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        }
        val _tmpUserName: String?
        if (_stmt.isNull(_columnIndexOfUserName)) {
          _tmpUserName = null
        } else {
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
        }
        val _tmpPhotoUrl: String?
        if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
          _tmpPhotoUrl = null
        } else {
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
        }
        val _tmpSynced: Int
        // synced is non-null and narrowed to Int the same way as the other Int columns.
        _tmpSynced = _stmt.getLong(_columnIndexOfSynced).toInt()
        val _tmpRequestStatus: String?
        if (_stmt.isNull(_columnIndexOfRequestStatus)) {
          _tmpRequestStatus = null
        } else {
          _tmpRequestStatus = _stmt.getText(_columnIndexOfRequestStatus)
        }
        val _tmpPriceTagType: String?
        if (_stmt.isNull(_columnIndexOfPriceTagType)) {
          _tmpPriceTagType = null
        } else {
          _tmpPriceTagType = _stmt.getText(_columnIndexOfPriceTagType)
        }
        val _tmpPriceTagQuantity: String?
        if (_stmt.isNull(_columnIndexOfPriceTagQuantity)) {
          _tmpPriceTagQuantity = null
        } else {
          _tmpPriceTagQuantity = _stmt.getText(_columnIndexOfPriceTagQuantity)
        }
        // Nullable booleans are read in two steps. NULL stays null; otherwise the number maps
        // through it != 0, so 0 gives false and 1 gives true.
        val _tmpPickingCollected: Boolean?
        val _tmp_2: Int?
        if (_stmt.isNull(_columnIndexOfPickingCollected)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfPickingCollected).toInt()
        }
        // ?.let keeps null as null instead of turning it into false.
        _tmpPickingCollected = _tmp_2?.let { it != 0 }
        val _tmpShowcaseMissing: Boolean?
        val _tmp_3: Int?
        if (_stmt.isNull(_columnIndexOfShowcaseMissing)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfShowcaseMissing).toInt()
        }
        _tmpShowcaseMissing = _tmp_3?.let { it != 0 }
        val _tmpPriceTagMissing: Boolean?
        val _tmp_4: Int?
        if (_stmt.isNull(_columnIndexOfPriceTagMissing)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfPriceTagMissing).toInt()
        }
        _tmpPriceTagMissing = _tmp_4?.let { it != 0 }
        val _tmpExcludeUntil: String?
        if (_stmt.isNull(_columnIndexOfExcludeUntil)) {
          _tmpExcludeUntil = null
        } else {
          _tmpExcludeUntil = _stmt.getText(_columnIndexOfExcludeUntil)
        }
        val _tmpRequestQuantityDecimal: String?
        if (_stmt.isNull(_columnIndexOfRequestQuantityDecimal)) {
          _tmpRequestQuantityDecimal = null
        } else {
          _tmpRequestQuantityDecimal = _stmt.getText(_columnIndexOfRequestQuantityDecimal)
        }
        // The constructor arguments are positional and follow the same order as columns 4 to 26 of
        // the insert. Reordering NoSalesWireRow's parameters would silently put values into the
        // wrong fields where the types agree.
        val _tmpRow: NoSalesWireRow = NoSalesWireRow(_tmpId,_tmpProductId,_tmpBarcode,_tmpProductName,_tmpStoreCode,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpCreatedAt,_tmpCheckedAt,_tmpUserId,_tmpUserName,_tmpPhotoUrl,_tmpSynced,_tmpRequestStatus,_tmpPriceTagType,_tmpPriceTagQuantity,_tmpPickingCollected,_tmpShowcaseMissing,_tmpPriceTagMissing,_tmpExcludeUntil,_tmpRequestQuantityDecimal)
        // The entry is rebuilt with scope and the wire row first, then the two entry-level fields.
        // This differs from their insert placeholders 1 to 3, which put the wire row last.
        _item = NoSalesEntry(_tmpScope,_tmpRow,_tmpRecentlyConfirmed,_tmpResetPreviousCheckedAt)
        _result.add(_item)
      }
      // The lambda's last expression is the value performSuspending hands back to the caller.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Tells whether a scope has at least one entry without loading any row. EXISTS stops at the
   * first match.
   */
  public override suspend fun hasRows(scope: String): Boolean = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM no_sales_snapshot WHERE scope = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      val _result: Boolean
      // The false branch is only a fallback; the EXISTS query always produces its one row.
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 is read by position because the query returns a single unnamed expression
        // column.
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

  /**
   * Returns the entries for one product in one store of one scope. They are ordered newest
   * checkedAt first, with NULL checkedAt last and id as the tie-breaker. All three arguments are
   * required; checksForProduct is the variant that can span every store.
   */
  public override suspend fun productRecords(
    scope: String,
    store: String,
    product: String,
  ): List<NoSalesEntry> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM no_sales_snapshot WHERE scope = ? AND storeCode = ? AND productId = ?\n        ORDER BY checkedAt DESC, id\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholders are bound in text order: 1 is scope, 2 is store, 3 is product. Swapping store
      // and product would compare storeCode with a product id.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, store)
      _argIndex = 3
      _stmt.bindText(_argIndex, product)
      // The column mapping from here on matches rows(): indices are found by name, then each row
      // gets null checks and numeric conversions.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfRecentlyConfirmed: Int = getColumnIndexOrThrow(_stmt, "recentlyConfirmed")
      val _columnIndexOfResetPreviousCheckedAt: Int = getColumnIndexOrThrow(_stmt,
          "resetPreviousCheckedAt")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
      val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
      val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
      val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
      val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
      val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
      val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
      val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
      val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _columnIndexOfRequestStatus: Int = getColumnIndexOrThrow(_stmt, "requestStatus")
      val _columnIndexOfPriceTagType: Int = getColumnIndexOrThrow(_stmt, "priceTagType")
      val _columnIndexOfPriceTagQuantity: Int = getColumnIndexOrThrow(_stmt, "priceTagQuantity")
      val _columnIndexOfPickingCollected: Int = getColumnIndexOrThrow(_stmt, "pickingCollected")
      val _columnIndexOfShowcaseMissing: Int = getColumnIndexOrThrow(_stmt, "showcaseMissing")
      val _columnIndexOfPriceTagMissing: Int = getColumnIndexOrThrow(_stmt, "priceTagMissing")
      val _columnIndexOfExcludeUntil: Int = getColumnIndexOrThrow(_stmt, "excludeUntil")
      val _columnIndexOfRequestQuantityDecimal: Int = getColumnIndexOrThrow(_stmt,
          "requestQuantityDecimal")
      val _result: MutableList<NoSalesEntry> = mutableListOf()
      while (_stmt.step()) {
        val _item: NoSalesEntry
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpRecentlyConfirmed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecentlyConfirmed).toInt()
        _tmpRecentlyConfirmed = _tmp != 0
        val _tmpResetPreviousCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfResetPreviousCheckedAt)) {
          _tmpResetPreviousCheckedAt = null
        } else {
          _tmpResetPreviousCheckedAt = _stmt.getText(_columnIndexOfResetPreviousCheckedAt)
        }
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProductId: String
        _tmpProductId = _stmt.getText(_columnIndexOfProductId)
        val _tmpBarcode: String?
        if (_stmt.isNull(_columnIndexOfBarcode)) {
          _tmpBarcode = null
        } else {
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
        }
        val _tmpProductName: String?
        if (_stmt.isNull(_columnIndexOfProductName)) {
          _tmpProductName = null
        } else {
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
        }
        val _tmpStoreCode: String
        _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
        val _tmpShowcase: Int?
        if (_stmt.isNull(_columnIndexOfShowcase)) {
          _tmpShowcase = null
        } else {
          // Same low-32-bit narrowing as in rows().
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
        }
        val _tmpPriceTag: Int?
        if (_stmt.isNull(_columnIndexOfPriceTag)) {
          _tmpPriceTag = null
        } else {
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
        }
        val _tmpAvailability: Int?
        if (_stmt.isNull(_columnIndexOfAvailability)) {
          _tmpAvailability = null
        } else {
          _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
        }
        val _tmpRequestQuantity: Long?
        if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
          _tmpRequestQuantity = null
        } else {
          _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfCheckedAt)) {
          _tmpCheckedAt = null
        } else {
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
        }
        val _tmpUserId: String?
        if (_stmt.isNull(_columnIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        }
        val _tmpUserName: String?
        if (_stmt.isNull(_columnIndexOfUserName)) {
          _tmpUserName = null
        } else {
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
        }
        val _tmpPhotoUrl: String?
        if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
          _tmpPhotoUrl = null
        } else {
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
        }
        val _tmpSynced: Int
        _tmpSynced = _stmt.getLong(_columnIndexOfSynced).toInt()
        val _tmpRequestStatus: String?
        if (_stmt.isNull(_columnIndexOfRequestStatus)) {
          _tmpRequestStatus = null
        } else {
          _tmpRequestStatus = _stmt.getText(_columnIndexOfRequestStatus)
        }
        val _tmpPriceTagType: String?
        if (_stmt.isNull(_columnIndexOfPriceTagType)) {
          _tmpPriceTagType = null
        } else {
          _tmpPriceTagType = _stmt.getText(_columnIndexOfPriceTagType)
        }
        val _tmpPriceTagQuantity: String?
        if (_stmt.isNull(_columnIndexOfPriceTagQuantity)) {
          _tmpPriceTagQuantity = null
        } else {
          _tmpPriceTagQuantity = _stmt.getText(_columnIndexOfPriceTagQuantity)
        }
        val _tmpPickingCollected: Boolean?
        val _tmp_2: Int?
        if (_stmt.isNull(_columnIndexOfPickingCollected)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfPickingCollected).toInt()
        }
        _tmpPickingCollected = _tmp_2?.let { it != 0 }
        val _tmpShowcaseMissing: Boolean?
        val _tmp_3: Int?
        if (_stmt.isNull(_columnIndexOfShowcaseMissing)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfShowcaseMissing).toInt()
        }
        _tmpShowcaseMissing = _tmp_3?.let { it != 0 }
        val _tmpPriceTagMissing: Boolean?
        val _tmp_4: Int?
        if (_stmt.isNull(_columnIndexOfPriceTagMissing)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfPriceTagMissing).toInt()
        }
        _tmpPriceTagMissing = _tmp_4?.let { it != 0 }
        val _tmpExcludeUntil: String?
        if (_stmt.isNull(_columnIndexOfExcludeUntil)) {
          _tmpExcludeUntil = null
        } else {
          _tmpExcludeUntil = _stmt.getText(_columnIndexOfExcludeUntil)
        }
        val _tmpRequestQuantityDecimal: String?
        if (_stmt.isNull(_columnIndexOfRequestQuantityDecimal)) {
          _tmpRequestQuantityDecimal = null
        } else {
          _tmpRequestQuantityDecimal = _stmt.getText(_columnIndexOfRequestQuantityDecimal)
        }
        // Rebuilt with the same positional order as the insert columns 4 to 26.
        val _tmpRow: NoSalesWireRow = NoSalesWireRow(_tmpId,_tmpProductId,_tmpBarcode,_tmpProductName,_tmpStoreCode,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpCreatedAt,_tmpCheckedAt,_tmpUserId,_tmpUserName,_tmpPhotoUrl,_tmpSynced,_tmpRequestStatus,_tmpPriceTagType,_tmpPriceTagQuantity,_tmpPickingCollected,_tmpShowcaseMissing,_tmpPriceTagMissing,_tmpExcludeUntil,_tmpRequestQuantityDecimal)
        _item = NoSalesEntry(_tmpScope,_tmpRow,_tmpRecentlyConfirmed,_tmpResetPreviousCheckedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns a product's entries within a scope, optionally limited to one store. A null store
   * returns the product's entries from every store; a non-null store returns only that store's
   * entries. Results are sorted by id only.
   */
  public override suspend fun checksForProduct(
    scope: String,
    product: String,
    store: String?,
  ): List<NoSalesEntry> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM no_sales_snapshot WHERE scope = ? AND productId = ?\n        AND (? IS NULL OR storeCode = ?) ORDER BY id\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, product)
      _argIndex = 3
      // Placeholders 3 and 4 must get the same value. If only 3 were bound, 4 would stay NULL, and
      // storeCode = NULL is never true, so a non-null store would match no rows.
      if (store == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, store)
      }
      _argIndex = 4
      if (store == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, store)
      }
      // Same name-based column lookup as the other queries.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfRecentlyConfirmed: Int = getColumnIndexOrThrow(_stmt, "recentlyConfirmed")
      val _columnIndexOfResetPreviousCheckedAt: Int = getColumnIndexOrThrow(_stmt,
          "resetPreviousCheckedAt")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
      val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
      val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
      val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
      val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
      val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
      val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
      val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
      val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _columnIndexOfRequestStatus: Int = getColumnIndexOrThrow(_stmt, "requestStatus")
      val _columnIndexOfPriceTagType: Int = getColumnIndexOrThrow(_stmt, "priceTagType")
      val _columnIndexOfPriceTagQuantity: Int = getColumnIndexOrThrow(_stmt, "priceTagQuantity")
      val _columnIndexOfPickingCollected: Int = getColumnIndexOrThrow(_stmt, "pickingCollected")
      val _columnIndexOfShowcaseMissing: Int = getColumnIndexOrThrow(_stmt, "showcaseMissing")
      val _columnIndexOfPriceTagMissing: Int = getColumnIndexOrThrow(_stmt, "priceTagMissing")
      val _columnIndexOfExcludeUntil: Int = getColumnIndexOrThrow(_stmt, "excludeUntil")
      val _columnIndexOfRequestQuantityDecimal: Int = getColumnIndexOrThrow(_stmt,
          "requestQuantityDecimal")
      val _result: MutableList<NoSalesEntry> = mutableListOf()
      // One entry is built per result row; an unknown product or store leaves the list empty.
      while (_stmt.step()) {
        val _item: NoSalesEntry
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpRecentlyConfirmed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecentlyConfirmed).toInt()
        _tmpRecentlyConfirmed = _tmp != 0
        val _tmpResetPreviousCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfResetPreviousCheckedAt)) {
          _tmpResetPreviousCheckedAt = null
        } else {
          _tmpResetPreviousCheckedAt = _stmt.getText(_columnIndexOfResetPreviousCheckedAt)
        }
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProductId: String
        _tmpProductId = _stmt.getText(_columnIndexOfProductId)
        val _tmpBarcode: String?
        if (_stmt.isNull(_columnIndexOfBarcode)) {
          _tmpBarcode = null
        } else {
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
        }
        val _tmpProductName: String?
        if (_stmt.isNull(_columnIndexOfProductName)) {
          _tmpProductName = null
        } else {
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
        }
        val _tmpStoreCode: String
        _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
        val _tmpShowcase: Int?
        if (_stmt.isNull(_columnIndexOfShowcase)) {
          _tmpShowcase = null
        } else {
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
        }
        val _tmpPriceTag: Int?
        if (_stmt.isNull(_columnIndexOfPriceTag)) {
          _tmpPriceTag = null
        } else {
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
        }
        val _tmpAvailability: Int?
        if (_stmt.isNull(_columnIndexOfAvailability)) {
          _tmpAvailability = null
        } else {
          _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
        }
        val _tmpRequestQuantity: Long?
        if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
          _tmpRequestQuantity = null
        } else {
          _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfCheckedAt)) {
          _tmpCheckedAt = null
        } else {
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
        }
        val _tmpUserId: String?
        if (_stmt.isNull(_columnIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        }
        val _tmpUserName: String?
        if (_stmt.isNull(_columnIndexOfUserName)) {
          _tmpUserName = null
        } else {
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
        }
        val _tmpPhotoUrl: String?
        if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
          _tmpPhotoUrl = null
        } else {
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
        }
        val _tmpSynced: Int
        // synced is read as a plain number with no null handling.
        _tmpSynced = _stmt.getLong(_columnIndexOfSynced).toInt()
        val _tmpRequestStatus: String?
        if (_stmt.isNull(_columnIndexOfRequestStatus)) {
          _tmpRequestStatus = null
        } else {
          _tmpRequestStatus = _stmt.getText(_columnIndexOfRequestStatus)
        }
        val _tmpPriceTagType: String?
        if (_stmt.isNull(_columnIndexOfPriceTagType)) {
          _tmpPriceTagType = null
        } else {
          _tmpPriceTagType = _stmt.getText(_columnIndexOfPriceTagType)
        }
        val _tmpPriceTagQuantity: String?
        if (_stmt.isNull(_columnIndexOfPriceTagQuantity)) {
          _tmpPriceTagQuantity = null
        } else {
          _tmpPriceTagQuantity = _stmt.getText(_columnIndexOfPriceTagQuantity)
        }
        val _tmpPickingCollected: Boolean?
        val _tmp_2: Int?
        if (_stmt.isNull(_columnIndexOfPickingCollected)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfPickingCollected).toInt()
        }
        // Null-preserving decode, as in the other queries.
        _tmpPickingCollected = _tmp_2?.let { it != 0 }
        val _tmpShowcaseMissing: Boolean?
        val _tmp_3: Int?
        if (_stmt.isNull(_columnIndexOfShowcaseMissing)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfShowcaseMissing).toInt()
        }
        _tmpShowcaseMissing = _tmp_3?.let { it != 0 }
        val _tmpPriceTagMissing: Boolean?
        val _tmp_4: Int?
        if (_stmt.isNull(_columnIndexOfPriceTagMissing)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfPriceTagMissing).toInt()
        }
        _tmpPriceTagMissing = _tmp_4?.let { it != 0 }
        val _tmpExcludeUntil: String?
        if (_stmt.isNull(_columnIndexOfExcludeUntil)) {
          _tmpExcludeUntil = null
        } else {
          _tmpExcludeUntil = _stmt.getText(_columnIndexOfExcludeUntil)
        }
        val _tmpRequestQuantityDecimal: String?
        if (_stmt.isNull(_columnIndexOfRequestQuantityDecimal)) {
          _tmpRequestQuantityDecimal = null
        } else {
          _tmpRequestQuantityDecimal = _stmt.getText(_columnIndexOfRequestQuantityDecimal)
        }
        // Same wire-row reconstruction as rows().
        val _tmpRow: NoSalesWireRow = NoSalesWireRow(_tmpId,_tmpProductId,_tmpBarcode,_tmpProductName,_tmpStoreCode,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpCreatedAt,_tmpCheckedAt,_tmpUserId,_tmpUserName,_tmpPhotoUrl,_tmpSynced,_tmpRequestStatus,_tmpPriceTagType,_tmpPriceTagQuantity,_tmpPickingCollected,_tmpShowcaseMissing,_tmpPriceTagMissing,_tmpExcludeUntil,_tmpRequestQuantityDecimal)
        _item = NoSalesEntry(_tmpScope,_tmpRow,_tmpRecentlyConfirmed,_tmpResetPreviousCheckedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns only the scope's entries whose recentlyConfirmed flag was stored as 1. There is no
   * ORDER BY, so SQLite leaves the row order unspecified and callers must not depend on it.
   */
  public override suspend fun confirmed(scope: String): List<NoSalesEntry> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM no_sales_snapshot WHERE scope = ? AND recentlyConfirmed = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // The mapping below is the same as in rows(); only the filter and ordering differ.
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfRecentlyConfirmed: Int = getColumnIndexOrThrow(_stmt, "recentlyConfirmed")
      val _columnIndexOfResetPreviousCheckedAt: Int = getColumnIndexOrThrow(_stmt,
          "resetPreviousCheckedAt")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
      val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
      val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
      val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
      val _columnIndexOfShowcase: Int = getColumnIndexOrThrow(_stmt, "showcase")
      val _columnIndexOfPriceTag: Int = getColumnIndexOrThrow(_stmt, "priceTag")
      val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
      val _columnIndexOfRequestQuantity: Int = getColumnIndexOrThrow(_stmt, "requestQuantity")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfCheckedAt: Int = getColumnIndexOrThrow(_stmt, "checkedAt")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
      val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _columnIndexOfRequestStatus: Int = getColumnIndexOrThrow(_stmt, "requestStatus")
      val _columnIndexOfPriceTagType: Int = getColumnIndexOrThrow(_stmt, "priceTagType")
      val _columnIndexOfPriceTagQuantity: Int = getColumnIndexOrThrow(_stmt, "priceTagQuantity")
      val _columnIndexOfPickingCollected: Int = getColumnIndexOrThrow(_stmt, "pickingCollected")
      val _columnIndexOfShowcaseMissing: Int = getColumnIndexOrThrow(_stmt, "showcaseMissing")
      val _columnIndexOfPriceTagMissing: Int = getColumnIndexOrThrow(_stmt, "priceTagMissing")
      val _columnIndexOfExcludeUntil: Int = getColumnIndexOrThrow(_stmt, "excludeUntil")
      val _columnIndexOfRequestQuantityDecimal: Int = getColumnIndexOrThrow(_stmt,
          "requestQuantityDecimal")
      val _result: MutableList<NoSalesEntry> = mutableListOf()
      while (_stmt.step()) {
        val _item: NoSalesEntry
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpRecentlyConfirmed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecentlyConfirmed).toInt()
        // Although the filter already requires 1, the flag is still decoded from the column rather
        // than assumed true.
        _tmpRecentlyConfirmed = _tmp != 0
        val _tmpResetPreviousCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfResetPreviousCheckedAt)) {
          _tmpResetPreviousCheckedAt = null
        } else {
          _tmpResetPreviousCheckedAt = _stmt.getText(_columnIndexOfResetPreviousCheckedAt)
        }
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProductId: String
        _tmpProductId = _stmt.getText(_columnIndexOfProductId)
        val _tmpBarcode: String?
        if (_stmt.isNull(_columnIndexOfBarcode)) {
          _tmpBarcode = null
        } else {
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
        }
        val _tmpProductName: String?
        if (_stmt.isNull(_columnIndexOfProductName)) {
          _tmpProductName = null
        } else {
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
        }
        val _tmpStoreCode: String
        _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
        val _tmpShowcase: Int?
        if (_stmt.isNull(_columnIndexOfShowcase)) {
          _tmpShowcase = null
        } else {
          _tmpShowcase = _stmt.getLong(_columnIndexOfShowcase).toInt()
        }
        val _tmpPriceTag: Int?
        if (_stmt.isNull(_columnIndexOfPriceTag)) {
          _tmpPriceTag = null
        } else {
          _tmpPriceTag = _stmt.getLong(_columnIndexOfPriceTag).toInt()
        }
        val _tmpAvailability: Int?
        if (_stmt.isNull(_columnIndexOfAvailability)) {
          _tmpAvailability = null
        } else {
          _tmpAvailability = _stmt.getLong(_columnIndexOfAvailability).toInt()
        }
        val _tmpRequestQuantity: Long?
        if (_stmt.isNull(_columnIndexOfRequestQuantity)) {
          _tmpRequestQuantity = null
        } else {
          _tmpRequestQuantity = _stmt.getLong(_columnIndexOfRequestQuantity)
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpCheckedAt: String?
        if (_stmt.isNull(_columnIndexOfCheckedAt)) {
          _tmpCheckedAt = null
        } else {
          _tmpCheckedAt = _stmt.getText(_columnIndexOfCheckedAt)
        }
        val _tmpUserId: String?
        if (_stmt.isNull(_columnIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        }
        val _tmpUserName: String?
        if (_stmt.isNull(_columnIndexOfUserName)) {
          _tmpUserName = null
        } else {
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
        }
        val _tmpPhotoUrl: String?
        if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
          _tmpPhotoUrl = null
        } else {
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
        }
        val _tmpSynced: Int
        _tmpSynced = _stmt.getLong(_columnIndexOfSynced).toInt()
        val _tmpRequestStatus: String?
        if (_stmt.isNull(_columnIndexOfRequestStatus)) {
          _tmpRequestStatus = null
        } else {
          _tmpRequestStatus = _stmt.getText(_columnIndexOfRequestStatus)
        }
        val _tmpPriceTagType: String?
        if (_stmt.isNull(_columnIndexOfPriceTagType)) {
          _tmpPriceTagType = null
        } else {
          _tmpPriceTagType = _stmt.getText(_columnIndexOfPriceTagType)
        }
        val _tmpPriceTagQuantity: String?
        if (_stmt.isNull(_columnIndexOfPriceTagQuantity)) {
          _tmpPriceTagQuantity = null
        } else {
          _tmpPriceTagQuantity = _stmt.getText(_columnIndexOfPriceTagQuantity)
        }
        val _tmpPickingCollected: Boolean?
        val _tmp_2: Int?
        if (_stmt.isNull(_columnIndexOfPickingCollected)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfPickingCollected).toInt()
        }
        // Three-state decode: NULL gives null, otherwise non-zero gives true.
        _tmpPickingCollected = _tmp_2?.let { it != 0 }
        val _tmpShowcaseMissing: Boolean?
        val _tmp_3: Int?
        if (_stmt.isNull(_columnIndexOfShowcaseMissing)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfShowcaseMissing).toInt()
        }
        _tmpShowcaseMissing = _tmp_3?.let { it != 0 }
        val _tmpPriceTagMissing: Boolean?
        val _tmp_4: Int?
        if (_stmt.isNull(_columnIndexOfPriceTagMissing)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfPriceTagMissing).toInt()
        }
        _tmpPriceTagMissing = _tmp_4?.let { it != 0 }
        val _tmpExcludeUntil: String?
        if (_stmt.isNull(_columnIndexOfExcludeUntil)) {
          _tmpExcludeUntil = null
        } else {
          _tmpExcludeUntil = _stmt.getText(_columnIndexOfExcludeUntil)
        }
        val _tmpRequestQuantityDecimal: String?
        if (_stmt.isNull(_columnIndexOfRequestQuantityDecimal)) {
          _tmpRequestQuantityDecimal = null
        } else {
          _tmpRequestQuantityDecimal = _stmt.getText(_columnIndexOfRequestQuantityDecimal)
        }
        // Positional reconstruction of the wire row, in insert-column order.
        val _tmpRow: NoSalesWireRow = NoSalesWireRow(_tmpId,_tmpProductId,_tmpBarcode,_tmpProductName,_tmpStoreCode,_tmpShowcase,_tmpPriceTag,_tmpAvailability,_tmpRequestQuantity,_tmpCreatedAt,_tmpCheckedAt,_tmpUserId,_tmpUserName,_tmpPhotoUrl,_tmpSynced,_tmpRequestStatus,_tmpPriceTagType,_tmpPriceTagQuantity,_tmpPickingCollected,_tmpShowcaseMissing,_tmpPriceTagMissing,_tmpExcludeUntil,_tmpRequestQuantityDecimal)
        _item = NoSalesEntry(_tmpScope,_tmpRow,_tmpRecentlyConfirmed,_tmpResetPreviousCheckedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every entry of one scope inside a write transaction. Other scopes stay untouched, and
   * a scope with no rows deletes nothing without raising an error.
   */
  public override suspend fun clear(scope: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM no_sales_snapshot WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      // A single step() executes the DELETE. There is no result row, and the number of deleted
      // rows is not returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps only one store's entries within a scope by deleting that scope's entries with any other
   * storeCode. With stores S1, S2 and S3 in scope P, restrictTo(P, S2) leaves only S2's rows. If
   * the store has no entries, the whole scope is emptied.
   */
  public override suspend fun restrictTo(scope: String, store: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM no_sales_snapshot WHERE scope = ? AND storeCode != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, store)
      // Runs the DELETE in one step; entries of other scopes are never touched, because the scope
      // test comes first.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The companion reports which converter classes this DAO needs. The list is empty because every
   * column maps to text, an integer or NULL without a TypeConverter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
