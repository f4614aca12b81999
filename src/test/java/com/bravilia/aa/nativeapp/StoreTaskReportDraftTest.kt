/*
 * Checks StoreTaskReportDrafts over a real SessionDatabase, using tasks built from wire JSON with
 * articles a, b and c, where a is already completed. read starts from the task's own completed
 * marks. toggle and attach change the draft and throw IOException for unknown articles, read-only
 * tasks or too many photos. finish clears the draft only when given the draft that is currently
 * pending.
 */
package com.bravilia.aa.nativeapp

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The task report draft (marks and photos kept on the device until sent). No task
 * reaches the screen from the start (the list is refused outside the loopback fixture), so the draft's
 * rules are run on tasks read from their wire form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StoreTaskReportDraftTest {
    private val database = SessionDatabase.open(ApplicationProvider.getApplicationContext())
    private val drafts = StoreTaskReportDrafts(database, "https://api.example")
    private val session = Session(Profile("7", "ivan", "Ivan", "nash", "S1", "seller"), "Nash")

    /**
     * The defaults make the session's user ("7", store S1) the executor of an in-progress task,
     * and each parameter breaks one of those conditions.
     */
    private fun task(status: String = "in_progress", executors: List<String> = listOf("7"), stores: List<String> = listOf("S1")) =
        AssignedStoreTask.fromWire(
            JSONObject().put("id", "t1").put("status", status).put("articles", JSONArray(listOf("a", "b", "c")))
                .put("stores", JSONArray(stores)).put("executors", JSONArray(executors)).put("completed_articles", JSONArray(listOf("a"))),
        )

    @After
    fun close() = database.close()

    @Test
    fun marksAreKeptAsTheDraftOverTheTasksOwnMarks() = runBlocking {
        val task = task()
        // A fresh read gives the marks {a}, no photos and a third field of true.
        assertEquals(StoreTaskReport(setOf("a"), emptyList(), true), drafts.read(session, task))
        drafts.toggle(session, task, "b")
        drafts.toggle(session, task, "a")
        // Traced: {a} becomes {a,b} after toggling b, then {b} after toggling a.
        assertEquals(setOf("b"), drafts.read(session, task).marked)
        // "z" is not among the task's articles, so toggling it fails.
        assertTrue(runCatching { drafts.toggle(session, task, "z") }.exceptionOrNull() is IOException)
        // The same task read again (a refresh) keeps the draft's marks.
        assertEquals(setOf("b"), drafts.read(session, task()).marked)
    }

    @Test
    fun onlyTheTasksExecutorAtItsStoreReportsAndNotOnAFailedTask() = runBlocking {
        // The task has another executor, a failed status, or another store: read gives the task's
        // S1 marks with the default other fields, and toggle is refused.
        for (readOnly in listOf(task(executors = listOf("8")), task(status = "failed"), task(stores = listOf("S2")))) {
            assertEquals(StoreTaskReport(readOnly.marks("S1").toSet()), drafts.read(session, readOnly))
            assertTrue(runCatching { drafts.toggle(session, readOnly, "b") }.exceptionOrNull() is IOException)
        }
    }

    @Test
    fun tenPhotosAtMostAndAFinishedDraftGoesOnlyIfUnchanged() = runBlocking {
        val task = task()
        // Photos p0 up to p(limit-1) fill the draft; one more must fail.
        repeat(taskReportPhotoLimit) { drafts.attach(session, task, "p$it") }
        assertTrue(runCatching { drafts.attach(session, task, "p10") }.exceptionOrNull() is IOException)
        assertEquals(taskReportPhotoLimit - 1, drafts.remove(session, task, "p0").photos.size)
        // This snapshot is taken before a further change, so it goes stale.
        val sent = drafts.pending(session, task).draft
        drafts.toggle(session, task, "c")
        // The draft changed after the snapshot (c toggled), so the stale one is refused; the fresh
        // one finishes, and read falls back to the task's own marks.
        assertFalse(drafts.finish(sent))
        assertTrue(drafts.finish(drafts.pending(session, task).draft))
        assertEquals(StoreTaskReport(setOf("a"), emptyList(), true), drafts.read(session, task))
    }
}
