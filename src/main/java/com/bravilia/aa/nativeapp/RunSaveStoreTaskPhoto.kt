/*
 * Attaches a photo to a store task's report, then stores that report on the task and turns saving
 * off.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal suspend fun SessionViewModel.runSaveStoreTaskPhoto(
    session: Session,
    task: AssignedStoreTask,
    photo: String,
    uncommitted: Ref.ObjectRef<String?>,
) {
    val report = taskReports.attach(session, task, photo)
    // This runs only after attach returns, so if attach throws the reference still holds the
    // photo.
    uncommitted.element = null
    updateStoreTask(session, task.id) { current ->
        current.copy(
            report = report,
            isSaving = false,
        )
    }
}
