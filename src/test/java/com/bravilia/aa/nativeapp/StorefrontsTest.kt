package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Issue 10 (area A8) against the stand-in: a director signs in, opens the analytics, then the
 * storefronts of the ШТБ store. One sign-in a class, so each job is a class of its own.
 */
@RunWith(AndroidJUnit4::class)
abstract class StorefrontJob {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>
    protected lateinit var model: SessionViewModel

    protected val screen get() = model.mutableScreen.value as SessionScreen.Storefronts

    /** Runs the main looper (where the model's work resumes) until [done] holds. */
    protected fun await(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        throw AssertionError("Still waiting; the screen is ${model.mutableScreen.value}")
    }

    protected fun settled(check: (SessionScreen.Storefronts) -> Boolean): SessionScreen.Storefronts {
        await { (model.mutableScreen.value as? SessionScreen.Storefronts)?.let { !it.loading && check(it) } == true }
        return screen
    }

    protected fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Signs in, opens the analytics and the storefronts, then the ШТБ store. */
    protected fun openStore(): SessionScreen.Storefronts {
        StandIn.await()
        app = ActivityScenario.launch(MainActivity::class.java)
        app.onActivity { model = it.sessionModel }
        await { model.mutableScreen.value is SessionScreen.SignIn }
        model.signIn("demo_director", "demo-pass")
        await { model.mutableScreen.value is SessionScreen.Home }
        model.openAnalytics()
        model.openStorefronts()
        val stores = settled { it.stores.isNotEmpty() }
        assertTrue(stores.stores.any { it.code == "S04" })
        compose.waitUntil(10_000) { shows("ШТБ, 3 Lake Street") }
        model.openStorefrontStore("S04")
        return settled { it.entries.isNotEmpty() }
    }

    @After
    fun close() {
        model.leaveStorefronts()
        app.close()
    }

}

class StorefrontsTest : StorefrontJob() {
    @Test
    fun storeListReportAndHistory() {
        val store = openStore()
        assertEquals(6, store.entries.size)
        assertEquals(6L, store.entries.first { it.id == "sf-401" }.faces)
        compose.waitUntil(10_000) { shows("1 - Молочная продукция") }
        model.openStorefrontReport("sf-401")
        val report = settled { it.report != null }.report!!
        assertEquals(listOf("1001" to 6L), report.items.map { it.article to it.faces })
        model.openStorefrontHistory("sf-401", StorefrontHistoryKind.Lists)
        val history = settled { it.history?.reports?.isNotEmpty() == true }.history!!
        assertEquals(listOf("r-4011", "r-4012"), history.versions.map { it.id })
        model.openStorefrontVersion("r-4012")
        assertEquals(4L, screen.history!!.selected!!.items.single().faces)
    }

}

class StorefrontMapTest : StorefrontJob() {
    @Test
    fun mapShowsTheStoresFloorPlan() {
        openStore()
        model.openStorefrontMap()
        assertTrue(screen.map)
        val title = compose.runOnIdle { model.app.getString(R.string.storefront_map) }
        compose.waitUntil(10_000) { shows(title) }
        runBlocking { assertEquals("r-4071", model.storefrontMapReport("sf-407")?.id) }
        assertFalse(shows(model.app.getString(R.string.storefront_map_missing)))
    }

}

class StorefrontEditTest : StorefrontJob() {
    @Test
    fun editHoldsTheLockAndSavesLocally() {
        openStore()
        model.openStorefrontReport("sf-407", edit = true)
        val editing = settled { it.editor != null && it.editor.items.isNotEmpty() }
        // Another user is refused the lock and told who holds it.
        val admin = runBlocking { model.api.login("demo_admin", "demo-pass") }
        val denied = runBlocking { withTimeout(30_000) { StorefrontEditLocks(BuildConfig.PHP_API_BASE_URL.trim()).acquire(admin, "S04", editing.selected!!) } }
        assertEquals(StorefrontLockResult.Denied("Dmitry Director"), denied)
        model.changeStorefrontFaces("1004", 10)
        model.removeStorefrontPosition("1002")
        model.saveStorefrontVersion()
        val saved = settled { it.editor == null && it.report?.items?.singleOrNull()?.faces == 10L }
        assertEquals(1, saved.entries.first { it.id == "sf-407" }.articles)
        // The version stays on the device: its sync is refused outside the loopback fixture.
        val scope = culinaryScope(BuildConfig.PHP_API_BASE_URL.trim(), saved.analytics.home.session)
        await { runBlocking { model.storefronts.dao.pendingVersions(scope) }.any { it.front == "sf-407" } }
    }

}

class StorefrontRefusalTest : StorefrontJob() {
    @Test
    fun writesEndInTheCodesRefusal() {
        openStore()
        model.openStorefrontReport("sf-401")
        settled { it.report != null }
        model.exportStorefrontReport()
        await { model.storefrontExportResult.value != null }
        assertEquals(R.string.access_denied, model.storefrontExportResult.value)
        model.closeStorefronts()
        val element = StorefrontMapElement(0, "8", "Крупы", StorefrontMapKind.Shelf, androidx.compose.ui.geometry.Rect(0f, 0f, 1f, 1f), 4, null, null)
        assertFalse(runBlocking { model.createStorefrontTask(element, "sf-408", "Проверить ценники", null) })
        model.saveStorefrontDirectoryEntry(null, StorefrontDirectoryDetails("40 - Новая витрина", null))
        val refused = settled { it.message != null }
        assertEquals(R.string.access_denied, refused.message)
        assertNull(refused.entries.firstOrNull { it.name == "40 - Новая витрина" })
        assertNotNull(refused.store)
    }
}
