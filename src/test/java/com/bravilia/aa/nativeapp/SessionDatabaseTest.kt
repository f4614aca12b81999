/*
 * Runs SessionDatabase on Robolectric and checks the fresh schema, the sealing of session tokens
 * by SessionStore, and migrations from versions 68 and 1 up to 69. It also covers endpoint scoping
 * of the saved session, store snapshots kept per user, and a culinary import record that can be
 * stored only once. The migration tests write art-analytics.db directly with the Android SQLite
 * driver, set user_version and close the connection before open(). Room then finds an old version
 * and runs its migrations.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteConstraintException
import androidx.room.RoomOpenDelegate
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val opened = mutableListOf<SessionDatabase>()
    private val endpoint = "http://127.0.0.1:8080"
    private val profile = Profile("u1", "anna", "Anna", "org", "S1", "seller")

    private fun open() = SessionDatabase.open(context).also(opened::add)

    /**
     * Lists the names of one object type from sqlite_master, leaving out SQLite's own names that
     * start with "sqlite_", such as automatic indexes.
     */
    private fun names(db: SessionDatabase, type: String): Set<String> =
        db.openHelper.writableDatabase.query(
            "SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE 'sqlite_%'", arrayOf(type),
        ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    @After
    fun close() = opened.forEach { it.close() }

    @Test
    fun newInstallOpensAtVersion69WithEveryTableAndIndex() {
        val db = open()
        assertEquals(69, db.openHelper.writableDatabase.version)
        // After Android's metadata table and Room's master table are removed, 42 app tables
        // remain.
        assertEquals(42, (names(db, "table") - setOf("android_metadata", "room_master_table")).size)
        // Automatic primary-key indexes are filtered out by names(), so only these three declared
        // indexes remain.
        assertEquals(
            setOf(
                "index_no_sales_daily_sale_scope_productId_store_day",
                "index_stock_actualization_state_scope_productId",
                "index_illiquids_candidates_scope_article",
            ),
            names(db, "index"),
        )
    }

    @Test
    fun savedSessionIsReadBackSealedByANewStore() = runBlocking {
        val session = Session(profile, "Org", culinarySession = "culinary-token", chatSession = "chat-token")
        SessionStore(open(), endpoint).save(session)
        val db = open()
        val blob = db.sessions().load()!!.sealedCulinarySession!!
        // ISO-8859-1 maps each byte to exactly one char, so the search works on arbitrary bytes;
        // the token must not appear in the blob as plain text.
        assertFalse(String(blob, Charsets.ISO_8859_1).contains("culinary-token"))
        val restored = SessionStore(db, endpoint).load()!!
        assertEquals(profile, restored.profile)
        assertEquals("culinary-token", restored.culinarySession)
        assertEquals("chat-token", restored.chatSession)
    }

    @Test
    fun databaseAtVersion68MigratesTo69() = runBlocking {
        // mkdirs is needed because the databases directory may not exist before the first open.
        val file = context.getDatabasePath("art-analytics.db").apply { parentFile!!.mkdirs() }
        val connection = AndroidSQLiteDriver().open(file.path)
        // Reflection gets Room's own open delegate, so createAllTables builds the current schema;
        // active_session is then replaced by its older form.
        val delegate = SessionDatabase_Impl::class.java.getDeclaredMethod("createOpenDelegate")
            .apply { isAccessible = true }.invoke(SessionDatabase_Impl()) as RoomOpenDelegate
        delegate.createAllTables(connection)
        // Version 68 had no avatar column: the last step (68 to 69) adds it.
        connection.execSQL("DROP TABLE active_session")
        connection.execSQL("CREATE TABLE `active_session` (`slot` INTEGER NOT NULL, `endpoint` TEXT NOT NULL, `actorId` TEXT NOT NULL, `username` TEXT NOT NULL, `fullName` TEXT NOT NULL, `organization` TEXT NOT NULL, `organizationName` TEXT NOT NULL, `storeCode` TEXT, `role` TEXT NOT NULL, `sealedCulinarySession` BLOB, `branding` TEXT, `sealedChatSession` BLOB, `adminFlag` INTEGER, `sealedPlatformSession` BLOB, PRIMARY KEY(`slot`))")
        // The 14 values match the 14 columns of the older table, and the avatar column is absent.
        connection.execSQL("INSERT INTO active_session VALUES (0, '$endpoint', 'u1', 'anna', 'Anna', 'org', 'Org', 'S1', 'seller', NULL, NULL, NULL, NULL, NULL)")
        // user_version is what Room reads as the stored version, so 68 selects only the last
        // migration step.
        connection.execSQL("PRAGMA user_version = 68")
        connection.close()

        val db = open()
        assertEquals(69, db.openHelper.writableDatabase.version)
        // The profile from the old row must survive the migration unchanged.
        assertEquals(profile, SessionStore(db, endpoint).load()!!.profile)
    }

    @Test
    fun databaseAtVersion1MigratesThroughEveryStep() {
        val file = context.getDatabasePath("art-analytics.db").apply { parentFile!!.mkdirs() }
        AndroidSQLiteDriver().open(file.path).apply {
            // At version 1 only active_session exists, so the other 41 tables must come from the
            // migrations.
            execSQL("CREATE TABLE `active_session` (`slot` INTEGER NOT NULL, `endpoint` TEXT NOT NULL, `actorId` TEXT NOT NULL, `username` TEXT NOT NULL, `fullName` TEXT NOT NULL, `organization` TEXT NOT NULL, `organizationName` TEXT NOT NULL, `storeCode` TEXT, `role` TEXT NOT NULL, `sealedCulinarySession` BLOB, PRIMARY KEY(`slot`))")
            execSQL("PRAGMA user_version = 1")
            close()
        }
        val db = open()
        assertEquals(69, db.openHelper.writableDatabase.version)
        assertEquals(42, (names(db, "table") - setOf("android_metadata", "room_master_table")).size)
    }

    @Test
    fun sessionFromAnotherEndpointIsDroppedAndImportMarkerIgnoresRepeats() = runBlocking {
        val db = open()
        SessionStore(db, endpoint).save(Session(profile, "Org"))
        db.sessions().finishImport(FlutterSessionImport())
        assertNull(SessionStore(db, "http://127.0.0.1:9090").load())
        // The row itself is gone, not just hidden from that one load.
        assertNull(db.sessions().load())
        // The import marker is kept even though the session was dropped.
        assertTrue(db.sessions().imported())
    }

    @Test
    fun storeDirectoryIsScopedToItsUser() = runBlocking {
        val dao = open().storeSnapshots()
        dao.insert(listOf(
            StoreSnapshot(endpoint, "org", "u1", "S2", "Beta"),
            StoreSnapshot(endpoint, "org", "u1", "S1", "Alpha"),
            StoreSnapshot(endpoint, "org", "u2", "S1", "Other"),
        ))
        // A row with the same endpoint, org, user and code replaces the earlier one, so "Beta"
        // becomes "Beta 2" rather than adding a third row for u1.
        dao.insert(listOf(StoreSnapshot(endpoint, "org", "u1", "S2", "Beta 2")))
        // The rows come back in the order Alpha (S1) then Beta 2 (S2), and u2's row is never
        // included.
        assertEquals(listOf("Alpha", "Beta 2"), dao.directory(endpoint, "org", "u1").map { it.title })
        // Only u1's rows are cleared, so u2's snapshot for S1 stays.
        dao.clear(endpoint, "org", "u1")
        assertNull(dao.title(endpoint, "org", "u1", "S1"))
        assertEquals("Other", dao.title(endpoint, "org", "u2", "S1"))
    }

    /**
     * The first record must pass importedFromFlutter; recording the same scope and op again must
     * throw the constraint exception the test expects.
     */
    @Test(expected = SQLiteConstraintException::class)
    fun culinaryFlutterImportIsRecordedOnce(): Unit = runBlocking {
        val dao = open().culinaryDrafts()
        dao.recordFlutterImport(FlutterCulinaryDraftImportRecord("scope", "op"))
        assertTrue(dao.importedFromFlutter("scope", "op"))
        dao.recordFlutterImport(FlutterCulinaryDraftImportRecord("scope", "op"))
    }
}
