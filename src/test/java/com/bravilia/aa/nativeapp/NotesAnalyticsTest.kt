/*
 * Starts the app with the notes analytics chosen as its startup destination in
 * MobileSettingsStore, signs in, and waits until the Notes page has loaded and the rate label is
 * drawn. It then recounts the page's notes itself, tasks by status, the completion rate and notes
 * per author. Each count is compared with the text drawn right after its label. texts collects
 * every Text of the unmerged semantics tree depth first, and after reads the entry following the
 * last occurrence of a label. The last step sets the startup destination back to Home.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the start: the startup choice "Аналитика сообщений" opens the notes on their analytics
 * page, which counts the loaded notes: tasks by status, the completion rate and the authors.
 */
class NotesAnalyticsTest : NotesFlow() {
    /** The screen's texts in drawing order. */
    private fun texts(): List<String> {
        // Depth first, each node's text comes before its children's, which keeps a label just
        // ahead of its value.
        val all = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { all += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return all
    }

    /** The text drawn right after the last [label]: a status row's count or an author's notes. */
    private fun after(label: String) = texts().let { it[it.lastIndexOf(label) + 1] }

    @Test
    fun startupChoiceOpensTheAnalyticsOfTheLoadedNotes() {
        MobileSettingsStore(ApplicationProvider.getApplicationContext()).selectStartupDestination(MobileStartupDestination.NotesAnalytics)
        start()
        await<SessionScreen.SignIn>()
        model.signIn("demo_manager", "demo-pass")
        // The loop waits for both the page and the end of loading, so the counts below read a
        // finished list.
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Notes)?.let { it.page != null && !it.loading } == true } }
        compose.waitUntil(10_000) { idled { shows(text(R.string.notes_analytics_rate)) } }
        val notes = (model.mutableScreen.value as SessionScreen.Notes).page!!.items
        val tasks = notes.filter { it.task }
        // The four groups don't overlap: completed tasks count as approved whatever their status.
        // For example, 5 tasks with 2 approved, 1 in progress and 1 pending give 1 sent.
        val approved = tasks.count { it.completed || it.status == "approved" }
        val progress = tasks.count { !it.completed && it.status == "in_progress" }
        val review = tasks.count { !it.completed && it.status == "pending_approval" }
        assertTrue(tasks.isNotEmpty())
        assertEquals("${tasks.size - approved - progress - review}", after(text(R.string.notes_sent)))
        assertEquals("$progress", after(text(R.string.notes_progress)))
        assertEquals("$review", after(text(R.string.notes_review)))
        assertEquals("$approved", after(text(R.string.notes_approved)))
        // For example, 2 approved out of 3 tasks is 66.67, which rounds to "67%".
        assertTrue(shows("${(approved * 100f / tasks.size).roundToInt()}%"))
        // Each author's note count, over all notes and not only tasks, must follow that author's
        // name.
        notes.groupingBy { it.authorName }.eachCount().forEach { (author, count) -> assertEquals("$count", after(author)) }
        MobileSettingsStore(ApplicationProvider.getApplicationContext()).selectStartupDestination(MobileStartupDestination.Home)
    }
}
