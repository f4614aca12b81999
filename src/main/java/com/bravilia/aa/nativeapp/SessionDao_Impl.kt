/*
 * Stores one signed-in session in `active_session` and an import marker in
 * `flutter_session_import`, running each call through Room's `performSuspending`. Reads pass
 * read-only without a transaction, and writes pass writable inside a transaction. Both inserts go
 * through adapters built once in `init`. The session insert replaces any conflicting row, while
 * the marker insert skips one that already exists. `load`, `imported` and `saveBranding` look only
 * at `slot = 0`, but `clear` empties the whole session table and leaves the marker in place.
 */
package com.bravilia.aa.nativeapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements `SessionDao` over the given `RoomDatabase`; every method borrows a connection from
 * `__db` for the length of one call, and the two adapters are shared by all `save` and
 * `finishImport` calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so saving a record whose key collides with a stored row deletes that
   * row and writes the new one instead of throwing.
   */
  private val __insertAdapterOfSessionRecord: EntityInsertAdapter<SessionRecord>

  /**
   * Uses INSERT OR IGNORE, so calling `finishImport` again for the same slot leaves the existing
   * marker and raises no conflict error.
   */
  private val __insertAdapterOfFlutterSessionImport: EntityInsertAdapter<FlutterSessionImport>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionRecord = object : EntityInsertAdapter<SessionRecord>() {
      // The column order here fixes the 1-based placeholder numbers that `bind` uses, so a column
      // added to the entity must be added here and bound at the matching index.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `active_session` (`slot`,`endpoint`,`actorId`,`username`,`fullName`,`organization`,`organizationName`,`storeCode`,`role`,`sealedCulinarySession`,`branding`,`sealedChatSession`,`adminFlag`,`sealedPlatformSession`,`avatar`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRecord) {
        // `slot` is an `Int` widened to `Long` for binding; `load` narrows it back with `toInt()`.
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.endpoint)
        statement.bindText(3, entity.actorId)
        statement.bindText(4, entity.username)
        statement.bindText(5, entity.fullName)
        statement.bindText(6, entity.organization)
        statement.bindText(7, entity.organizationName)
        // Nullable fields bind an explicit SQL NULL when absent, which `load` detects with
        // `isNull` and turns back into Kotlin null.
        val _tmpStoreCode: String? = entity.storeCode
        if (_tmpStoreCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStoreCode)
        }
        statement.bindText(9, entity.role)
        // The sealed session values are written as raw BLOBs, byte for byte as the entity holds
        // them.
        val _tmpSealedCulinarySession: ByteArray? = entity.sealedCulinarySession
        if (_tmpSealedCulinarySession == null) {
          statement.bindNull(10)
        } else {
          statement.bindBlob(10, _tmpSealedCulinarySession)
        }
        val _tmpBranding: String? = entity.branding
        if (_tmpBranding == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpBranding)
        }
        val _tmpSealedChatSession: ByteArray? = entity.sealedChatSession
        if (_tmpSealedChatSession == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpSealedChatSession)
        }
        val _tmpAdminFlag: Boolean? = entity.adminFlag
        // The nullable Boolean is stored in three states: true becomes 1, false becomes 0 and null
        // stays NULL.
        val _tmp: Int? = _tmpAdminFlag?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp.toLong())
        }
        val _tmpSealedPlatformSession: ByteArray? = entity.sealedPlatformSession
        if (_tmpSealedPlatformSession == null) {
          statement.bindNull(14)
        } else {
          statement.bindBlob(14, _tmpSealedPlatformSession)
        }
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpAvatar)
        }
      }
    }
    this.__insertAdapterOfFlutterSessionImport = object :
        EntityInsertAdapter<FlutterSessionImport>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `flutter_session_import` (`slot`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: FlutterSessionImport) {
        statement.bindLong(1, entity.slot.toLong())
      }
    }
  }

  /**
   * Runs the replacing insert inside a writable transaction, so the row is either fully written or
   * not written at all.
   */
  public override suspend fun save(record: SessionRecord): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSessionRecord.insert(_connection, record)
  }

  public override suspend fun finishImport(marker: FlutterSessionImport): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlutterSessionImport.insert(_connection, marker)
  }

  /**
   * Reads only the row with slot 0 and returns null when no such row exists.
   */
  public override suspend fun load(): SessionRecord? {
    val _sql: String = "SELECT * FROM active_session WHERE slot = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because the query is SELECT *; a missing column throws
        // here, before any row is read.
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfEndpoint: Int = getColumnIndexOrThrow(_stmt, "endpoint")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actorId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfOrganization: Int = getColumnIndexOrThrow(_stmt, "organization")
        val _columnIndexOfOrganizationName: Int = getColumnIndexOrThrow(_stmt, "organizationName")
        val _columnIndexOfStoreCode: Int = getColumnIndexOrThrow(_stmt, "storeCode")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfSealedCulinarySession: Int = getColumnIndexOrThrow(_stmt,
            "sealedCulinarySession")
        val _columnIndexOfBranding: Int = getColumnIndexOrThrow(_stmt, "branding")
        val _columnIndexOfSealedChatSession: Int = getColumnIndexOrThrow(_stmt, "sealedChatSession")
        val _columnIndexOfAdminFlag: Int = getColumnIndexOrThrow(_stmt, "adminFlag")
        val _columnIndexOfSealedPlatformSession: Int = getColumnIndexOrThrow(_stmt,
            "sealedPlatformSession")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _result: SessionRecord?
        if (_stmt.step()) {
          val _tmpSlot: Int
          // Non-null columns are read without an `isNull` check, matching the non-null types the
          // `SessionRecord` constructor takes for them.
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpEndpoint: String
          _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpOrganization: String
          _tmpOrganization = _stmt.getText(_columnIndexOfOrganization)
          val _tmpOrganizationName: String
          _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName)
          val _tmpStoreCode: String?
          if (_stmt.isNull(_columnIndexOfStoreCode)) {
            _tmpStoreCode = null
          } else {
            _tmpStoreCode = _stmt.getText(_columnIndexOfStoreCode)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpSealedCulinarySession: ByteArray?
          if (_stmt.isNull(_columnIndexOfSealedCulinarySession)) {
            _tmpSealedCulinarySession = null
          } else {
            _tmpSealedCulinarySession = _stmt.getBlob(_columnIndexOfSealedCulinarySession)
          }
          val _tmpBranding: String?
          if (_stmt.isNull(_columnIndexOfBranding)) {
            _tmpBranding = null
          } else {
            _tmpBranding = _stmt.getText(_columnIndexOfBranding)
          }
          val _tmpSealedChatSession: ByteArray?
          if (_stmt.isNull(_columnIndexOfSealedChatSession)) {
            _tmpSealedChatSession = null
          } else {
            _tmpSealedChatSession = _stmt.getBlob(_columnIndexOfSealedChatSession)
          }
          val _tmpAdminFlag: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfAdminFlag)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfAdminFlag).toInt()
          }
          // Any nonzero stored integer maps to true: 1 gives true, 0 gives false and NULL gives
          // null, mirroring the encoding in `bind`.
          _tmpAdminFlag = _tmp?.let { it != 0 }
          val _tmpSealedPlatformSession: ByteArray?
          if (_stmt.isNull(_columnIndexOfSealedPlatformSession)) {
            _tmpSealedPlatformSession = null
          } else {
            _tmpSealedPlatformSession = _stmt.getBlob(_columnIndexOfSealedPlatformSession)
          }
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          // Arguments are positional and follow the entity's column order, the same order used in
          // the insert.
          _result = SessionRecord(_tmpSlot,_tmpEndpoint,_tmpActorId,_tmpUsername,_tmpFullName,_tmpOrganization,_tmpOrganizationName,_tmpStoreCode,_tmpRole,_tmpSealedCulinarySession,_tmpBranding,_tmpSealedChatSession,_tmpAdminFlag,_tmpSealedPlatformSession,_tmpAvatar)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun imported(): Boolean {
    // EXISTS always yields one row holding 1 or 0, so the check needs no column-name lookup and
    // reads index 0.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM flutter_session_import WHERE slot = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        // The false branch only guards a missing row; with EXISTS the value read decides the
        // result.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates branding only when the slot-0 row matches all four identity values. It returns the
   * changed-row count: 1 when they match, and 0 when another identity is stored or no row exists.
   */
  public override suspend fun saveBranding(
    endpoint: String,
    organization: String,
    actorId: String,
    username: String,
    branding: String,
  ): Int {
    val _sql: String = """
        |UPDATE active_session SET branding = ? WHERE slot = 0 AND endpoint = ?
        |        AND organization = ? AND actorId = ? AND username = ?
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `branding` takes index 1 because its placeholder comes first in SET; indexes 2 to 5
        // follow the WHERE clause order.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, branding)
        _argIndex = 2
        _stmt.bindText(_argIndex, endpoint)
        _argIndex = 3
        _stmt.bindText(_argIndex, organization)
        _argIndex = 4
        _stmt.bindText(_argIndex, actorId)
        _argIndex = 5
        _stmt.bindText(_argIndex, username)
        _stmt.step()
        // Reads the change count of the UPDATE just stepped on this same connection, so it must
        // follow `step()` and come before any other write.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in `active_session` regardless of slot; the `flutter_session_import` marker
   * is untouched, so `imported()` still returns true after `clear`.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM active_session"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every field maps straight to an SQLite INTEGER, TEXT
     * or BLOB.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
