/*
 * Keeps a local draft of one profile's report on a store task: extra and cleared article marks and
 * photo ids, each stored as a JSON array string. The draft sits on top of the task's own marks for
 * the store. read and pending work out the draft's key from the session and task. toggle, attach
 * and remove go through update, which reads, changes and writes the draft in one Room transaction
 * and returns the merged report. finish deletes the row only if it still matches the draft it was
 * given.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

class StoreTaskReportDrafts(private val database: SessionDatabase, private val endpoint: String) {
    private val dao = database.storeTaskReports()

    suspend fun read(session: Session, task: AssignedStoreTask): StoreTaskReport {
        // When the profile may not report on the task, the result is built from the task's marks
        // alone.
        val address = address(session, task) ?: return StoreTaskReport(task.marks(session.profile.storeCode).toSet())
        return report(existing(address), task)
    }

    suspend fun pending(session: Session, task: AssignedStoreTask): PendingStoreTaskReport {
        val current = address(session, task)
            ?: throw AuthException(AuthFailure.AccessDenied)
        val draft = existing(current)
        return PendingStoreTaskReport(draft, report(draft, task))
    }

    /**
     * Each stored field must equal the draft's, so a change written after the draft was read keeps
     * the row; true means exactly one row went.
     */
    suspend fun finish(draft: StoreTaskReportDraft) = dao.removeExact(
        draft.scope, draft.taskId, draft.store, draft.added, draft.removed, draft.photos
    ) == 1

    suspend fun toggle(session: Session, task: AssignedStoreTask, article: String) = update(session, task) { draft ->
        if (article !in task.articles) throw IOException("Article is outside task")
        val current = report(draft, task).marked.toMutableSet()
        // remove returns false when the article was not marked, so this flips the mark.
        if (!current.remove(article)) current.add(article)
        val base = task.marks(draft.store).toSet()
        // Marks are stored as differences from the task's own: base {a,b} and current {b,c} give
        // added [c] and removed [a].
        draft.copy(added = JSONArray((current - base).toList()).toString(), removed = JSONArray((base - current).toList()).toString())
    }

    suspend fun attach(session: Session, task: AssignedStoreTask, photo: String) = update(session, task) { draft ->
        val current = reportIds(draft.photos)
        // The count is checked before the append, so a draft with 10 photos refuses an 11th.
        if (current.size >= taskReportPhotoLimit) throw IOException("Too many task photos")
        draft.copy(photos = JSONArray(current + photo).toString())
    }

    /**
     * Drops every copy of the id; an unknown id leaves the list unchanged.
     */
    suspend fun remove(session: Session, task: AssignedStoreTask, photo: String) = update(session, task) { draft ->
        draft.copy(photos = JSONArray(reportIds(draft.photos).filterNot { it == photo }).toString())
    }

    private suspend fun update(
        session: Session,
        task: AssignedStoreTask,
        change: (StoreTaskReportDraft) -> StoreTaskReportDraft,
    ) = database.withTransaction {
        val current = address(session, task) ?: throw IOException("Task report is read-only")
        val next = change(existing(current))
        dao.write(next)
        report(next, task)
    }

    // An empty draft for the task, or null when this profile may not report on it.
    private fun address(session: Session, task: AssignedStoreTask): StoreTaskReportDraft? {
        // The profile's store code wins; without one, only a single-store task resolves.
        val store = session.profile.storeCode ?: task.stores.singleOrNull() ?: return null
        if (store !in task.stores || session.profile.id !in task.executors || task.status == StoreTaskStatus.Failed) return null
        return StoreTaskReportDraft(culinaryScope(endpoint, session), task.id, store)
    }

    private suspend fun existing(address: StoreTaskReportDraft) =
        dao.read(address.scope, address.taskId, address.store) ?: address

    private fun report(draft: StoreTaskReportDraft, task: AssignedStoreTask): StoreTaskReport {
        val marked = ((task.marks(draft.store).toSet() + reportIds(draft.added)) - reportIds(draft.removed))
            .intersect(task.articles.toSet())
        return StoreTaskReport(marked, reportIds(draft.photos), true)
    }
}

const val taskReportPhotoLimit = 10
/**
 * Drops empty entries; text that does not parse as an array reads as an empty list.
 */
internal fun reportIds(value: String) = try {
    val array = JSONArray(value)
    List(array.length()) { array.optString(it) }.filter(String::isNotEmpty)
} catch (_: JSONException) { emptyList() }
