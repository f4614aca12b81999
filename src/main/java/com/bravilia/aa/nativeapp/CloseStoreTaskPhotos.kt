/*
 * Deletes each form photo's file for the session; a null file lookup is skipped.
 */
package com.bravilia.aa.nativeapp

internal fun closeStoreTaskPhotos(
    creation: StoreTaskCreateFlow,
    model: SessionViewModel,
    tasks: SessionScreen.Tasks
) {
    creation.form.photos.forEach { attachment ->
        model.taskCreationPhotos.file(tasks.home.session, attachment)?.delete()
    }
}
