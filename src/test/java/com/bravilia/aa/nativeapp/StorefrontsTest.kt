package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Against the stand-in: a director signs in, opens the analytics, then the
 * storefronts of the ШТБ store. One sign-in a class, so each case is a class of its own.
 */
@RunWith(AndroidJUnit4::class)
abstract class StorefrontFlow {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected lateinit var app: ActivityScenario<MainActivity>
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

    protected fun text(id: Int, vararg args: Any): String = model.app.getString(id, *args)

    /** Taps the first node showing [label] (or described by it) through its click action: the quick search panel may float over it. */
    protected fun tap(label: String) {
        val shown = { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        await { shown() || compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        (if (shown()) compose.onAllNodesWithText(label) else compose.onAllNodesWithContentDescription(label))[0]
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in, opens the analytics and the storefronts, then the ШТБ store. */
    protected fun openStore(): SessionScreen.Storefronts {
        StandIn.await()
        // Notifications allowed before, as in SignInFlow: no permission request among the started activities.
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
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

class StorefrontsTest : StorefrontFlow() {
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

class StorefrontMapTest : StorefrontFlow() {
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

class StorefrontEditTest : StorefrontFlow() {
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
        // The list's count follows the saved version once it is read back.
        val saved = settled { it.editor == null && it.report?.items?.singleOrNull()?.faces == 10L && it.entries.first { e -> e.id == "sf-407" }.articles == 1 }
        // The version stays on the device: its sync is refused outside the loopback fixture.
        val scope = culinaryScope(BuildConfig.PHP_API_BASE_URL.trim(), saved.analytics.home.session)
        await { runBlocking { model.storefronts.dao.pendingVersions(scope) }.any { it.front == "sf-407" } }
    }

}

class StorefrontRefusalTest : StorefrontFlow() {
    /** From their buttons: each write ends in the code's refusal outside its loopback fixture. */
    @Test
    fun writesEndInTheCodesRefusal() {
        openStore()
        // 5: the report's export.
        tap("1 - Молочная продукция")
        tap(text(R.string.storefront_show_list))
        settled { it.report != null }
        tap(text(R.string.storefront_export))
        await { model.storefrontExportResult.value != null }
        assertEquals(R.string.access_denied, model.storefrontExportResult.value)
        model.storefrontExportResult.value = null
        model.closeStorefronts()
        // 7: a position's price tag in the editor: the product and the formats, then the print store.
        tap("21 - Хлеб")
        tap(text(R.string.storefront_edit))
        settled { it.editor?.items?.isNotEmpty() == true }
        tap(text(R.string.storefront_price_tag_title))
        await { screen.priceTag is StorefrontPriceTag.Format }
        model.chooseStorefrontPriceTag(StorefrontPriceTagFormat.Standard, 1)
        model.queueStorefrontPriceTag((screen.priceTag as StorefrontPriceTag.Store).options.stores.first().code)
        await { screen.priceTag is StorefrontPriceTag.Result }
        assertEquals(R.string.storefront_price_tag_failed, (screen.priceTag as StorefrontPriceTag.Result).message)
        model.closeStorefrontPriceTag()
        model.closeStorefronts()
        model.closeStorefronts()
        // 8: the map's free place "3 · Колбасы" offers a new storefront; the directory refuses it.
        tap(text(R.string.storefront_map))
        tap("3 · Колбасы")
        tap(text(R.string.storefront_map_create_here))
        tap(text(R.string.storefront_manage_create))
        val refused = settled { it.message != null }
        assertEquals(R.string.access_denied, refused.message)
        assertNull(refused.entries.firstOrNull { it.name.endsWith("Колбасы") })
        // 9: a task for the storefront "8 · Крупы" from its details.
        tap("8 · Крупы")
        tap(text(R.string.storefront_map_task))
        tap(text(R.string.storefront_manage_save))
        await { shows(text(R.string.storefront_map_task_failed)) }
    }
}

class StorefrontDeleteTest : StorefrontFlow() {
    /** From the entry card's menu button (a glyph with no label): the sheet's delete, once confirmed, ends in the code's refusal. */
    @Test
    fun deleteEndsInTheCodesRefusal() {
        val ids = openStore().entries.map { it.id }
        compose.onAllNodes(hasClickAction() and hasParent(hasText("1 - Молочная продукция")))[1].performSemanticsAction(SemanticsActions.OnClick)
        tap(text(R.string.storefront_manage_delete))
        tap(text(R.string.storefront_manage_delete))
        assertEquals(R.string.access_denied, settled { it.message != null }.message)
        assertEquals(ids, screen.entries.map { it.id })
        await { shows(text(R.string.access_denied)) }
    }
}
