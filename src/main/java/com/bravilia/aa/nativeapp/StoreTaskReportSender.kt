/*
 * Submits a store task report from a pending draft, one call at a time under a mutex. It checks
 * that the restored session keeps the same scope and gathers the chosen task positions and draft
 * photos, sending only what the server lacks. It then refreshes the tasks, requires every wanted
 * mark and photo path to be present, and finishes the draft.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

class StoreTaskReportSender(
    private val api: AuthApi,
    private val tasks: StoreTasksRead,
    private val drafts: StoreTaskReportDrafts,
    private val photos: CulinaryPhotoFiles,
    private val endpoint: String
) {
    private val sending = Mutex()

    suspend fun submit(session: Session, known: AssignedStoreTask): List<AssignedStoreTask> = this.sending.withLock {
        if (!api.isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val restored = api.restore(session)
        // A restore that changes the scope is refused, so a draft can't be sent under another
        // scope.
        if (culinaryScope(endpoint, restored) != culinaryScope(endpoint, session)) throw AuthException(AuthFailure.AccessDenied)
        val task = tasks.task(restored, known.id)
        val (draft, report) = drafts.pending(restored, task)
        if (report.marked.isEmpty()) throw IOException("No task positions selected")
        // Keeps the task's article order and drops marked ids the task no longer lists.
        val marks = task.articles.filter { it in report.marked }
        val store = draft.store
        val existingPhotos = task.reportPhotos(store)
        val stable = LinkedHashMap<String, String>().apply {
            report.photos.forEach { id -> put(id, taskPhotoPath(restored.profile.organization, store, known.id, id)) }
        }
        // Photos whose path the server already lists aren't uploaded again.
        val additions = stable.filterValues { path -> path !in existingPhotos }
        if (report.photos.isEmpty() && existingPhotos.isEmpty()) throw IOException("Task photo required")
        val files = additions.keys.map { id ->
            val file = photos.file(restored, id)
            if (file == null || !file.isFile) throw IOException("Draft photo missing")
            file
        }
        val desiredMarks = task.marks(store).toSet() + marks
        val desiredPhotos = existingPhotos.toSet() + stable.values
        val key = JSONArray(listOf(draft.scope, known.id, store, marks, report.photos)).toString()
        // A name-based UUID from the same scope, task, store, marks and photo ids, so a retry of
        // an unchanged report gets the same key.
        val replay = UUID.nameUUIDFromBytes(key.encodeToByteArray()).toString()
        // Only send when there are new photos or marks the server does not have yet
        if (!(files.isEmpty() && task.marks(store).containsAll(marks))) {
            try {
                api.submitStoreTaskReport(restored, known.id, store, marks, files, existingPhotos.isNotEmpty(), replay)
            } catch (error: AuthException) {
                // These two failures don't abort, since the refresh below decides whether the
                // report arrived.
                if (error.reason !in setOf(AuthFailure.Unavailable, AuthFailure.InvalidResponse)) throw error
            }
        }
        val refreshed = tasks.refresh(restored)
        val current = refreshed.firstOrNull { it.id == known.id && it.stores.contains(store) } ?: throw AuthException(AuthFailure.InvalidResponse)
        if (!current.marks(store).containsAll(desiredMarks) || !current.reportPhotos(store).containsAll(desiredPhotos)) throw AuthException(AuthFailure.InvalidResponse)
        // Draft photo files are deleted only when finish reports true.
        if (drafts.finish(draft)) report.photos.forEach { photos.file(restored, it)?.delete() }
        refreshed
    }
}
