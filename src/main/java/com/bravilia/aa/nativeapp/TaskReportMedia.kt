/*
 * Gives report photos of a task only for the signed-in executor's selected store. paths filters
 * the task's report photo addresses through taskReportMediaPath. photo refuses any path outside
 * that list before reading through the cache under the culinaryScope scope, downloading through
 * the API on a miss.
 */
package com.bravilia.aa.nativeapp

import java.io.File

/**
 * Caches task report photos; only photo paths listed on the signed-in executor's own task are served.
 */
class TaskReportMedia(
    root: File,
    private val api: AuthApi,
    private val endpoint: String,
) {
    private val cache = ScopedPhotoCache(File(root, "task-report-media"))

    suspend fun clear() = cache.clear()

    fun paths(
        session: Session,
        task: AssignedStoreTask,
    ): List<String> {
        // Without a profile store code, the task's store is used only when it has exactly one;
        // otherwise nothing is listed.
        val selectedStore = session.profile.storeCode ?: task.stores.singleOrNull() ?: return emptyList()
        if (selectedStore !in task.stores || session.profile.id !in task.executors) return emptyList()
        return task.reportPhotos(selectedStore)
            .mapNotNull {
                taskReportMediaPath(
                    endpoint = endpoint,
                    organization = session.profile.organization,
                    store = selectedStore,
                    task = task.id,
                    address = it,
                )
            }
            .distinct()
    }

    suspend fun photo(
        session: Session,
        task: AssignedStoreTask,
        path: String,
        offline: Boolean,
    ): File? {
        // paths is rebuilt on every call, so the check reflects the current session and task.
        if (path !in paths(session, task)) return null
        return cache.read(culinaryScope(endpoint, session), path, offline) {
            api.downloadTaskReportPhoto(session, path, it)
        }
    }
}
