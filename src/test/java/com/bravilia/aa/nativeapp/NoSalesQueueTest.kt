package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The central store's report, with its apples position (1003) that the queue's checks are made on. */
abstract class NoSalesQueueFlow : NoSalesStoreFlow() {
    protected fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun report() = model.mutableScreen.value as SessionScreen.NoSales
    protected fun apples() = report().rows.firstOrNull { it.id == "ns-S01-1003" }
}

/** From the app's start: a check saved while the stand-in is stopped waits in the queue and is sent when it is back. */
class NoSalesQueueTest : NoSalesQueueFlow() {
    @Test
    fun anOfflineCheckWaitsInTheQueueAndIsSentOnRetry() {
        openCentralStore()
        compose.waitUntil(30_000) { idled { report().canEdit && model.mutableAccountSocketStatus.value?.connected == true } }
        compose.runOnIdle { model.editInspection(apples()!!) }
        compose.waitUntil(30_000) { idled { shows("Сохранить проверку") } }
        val outage = URL("${BuildConfig.PHP_API_BASE_URL.trim()}/index.php?route=standin/outage&seconds=10").openConnection() as HttpURLConnection
        assertEquals(200, outage.responseCode)
        outage.disconnect()
        compose.onNodeWithText("Виден").performScrollTo().performClick()
        compose.onNodeWithText("Верный").performScrollTo().performClick()
        // The request starts from the last check's, which another class may have left above the store's stock (refused).
        compose.onNode(hasSetTextAction() and hasText("Запрос на склад", substring = true)).performScrollTo().performTextClearance()
        compose.onNodeWithText("Сохранить проверку").performScrollTo().performClick()
        // Unsent: waiting (or failed, when the stopping server cut the request short) in the device's queue.
        // Each check moves the paused main clock 50 ms, so the save's retries and the link's reconnect delays run.
        compose.waitUntil(30_000) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            report().inspectionRow == null && report().drafts["ns-S01-1003"]?.state in setOf("Pending", "Failed")
        }
        compose.runOnIdle { model.openNoSalesQueue() }
        compose.waitUntil(10_000) { idled { shows("Очередь отправки") && shows("Apples, kg") } }
        // Once the stand-in is back it is sent with no manual retry (within a 20 s wakeup); the sent check shows until cleared.
        Thread.sleep(10_000)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21))
        compose.waitUntil(60_000) { idled { report().drafts.isEmpty() && shows("Отправлено") } }
        compose.onNodeWithText("Очистить").performClick()
        compose.waitUntil(10_000) { idled { shows("Очередь пуста") && apples()?.showcase == 1 } }
    }
}

/** The queue's conflict, retry and discard (a class of its own: one sign-in a class). */
class NoSalesQueueConflictTest : NoSalesQueueFlow() {

    /** A draft made against a record someone changed since stays as Conflict on the queue's retry and an edit's cancel, and its discard drops it. */
    @Test
    fun aChangedRecordStaysInConflictUntilDiscarded() {
        openCentralStore()
        compose.waitUntil(30_000) { idled { report().run { canEdit && recordScopedEdits } && apples() != null } }
        val row = apples()!!
        val session = report().home.session
        // The draft's baseline is the record as it stood before another check changed its showcase.
        runBlocking {
            model.noSalesDrafts.dao.write(
                NoSalesDraft(
                    session.noSalesScope(model.noSalesDrafts.endpoint), row.id, row.storeCode, row.productId, "queue-conflict",
                    row.copy(showcase = if (row.showcase == 3) 2 else 3).fingerprint(), 1, 1, null, null, row.checkedAt.orEmpty(),
                ),
            )
        }
        compose.runOnIdle { model.openNoSalesQueue() }
        compose.waitUntil(10_000) { idled { shows("Очередь отправки") } }
        compose.runOnIdle { model.refreshNoSales() }
        compose.waitUntil(30_000) { idled { report().drafts[row.id]?.state == "Conflict" && shows("Не подтверждено сервером: 1") && shows("Конфликт с сервером") } }
        // The row's retry leaves it as it is.
        compose.waitUntil(30_000) { idled { !report().refreshing && shows("Отменить") } }
        compose.onNodeWithText("Повторить").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { !report().refreshing && shows("Отменить") } }
        assertEquals("Conflict", report().drafts[row.id]?.state)
        // Edit opens the position's check from the queue; its cancel leaves the draft in conflict.
        compose.onAllNodesWithText("Изменить").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { report().inspectionRow?.id == row.id && shows("Сохранить проверку") } }
        compose.onNodeWithText("Отмена").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { report().run { inspectionRow == null && !locking } } }
        compose.runOnIdle { model.openNoSalesQueue() }
        compose.waitUntil(30_000) { idled { !report().refreshing && shows("Отменить") } }
        assertEquals("Conflict", report().drafts[row.id]?.state)
        compose.onNodeWithText("Отменить").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { report().drafts.isEmpty() && shows("Очередь пуста") } }
    }
}
