/*
 * Runs a draft change, then reloads drafts, queue and report for the active day and store and
 * closes the editor, possibly requesting a replay.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

/** Applies a successful culinary draft change or shows a save failure on the editor without clearing input. */
internal suspend fun SessionViewModel.performCulinaryDraftUpdate(
    change: suspend () -> Boolean,
    active: SessionScreen.Culinary,
    storeCode: String,
    editor: CulinaryEditor,
) {
    // Copies the editor passed in, so typed input stays and only the message changes.
    fun showSaveError() =
        updateCulinary(active) {
            it.copy(
                editor =
                    editor.copy(
                        message = R.string.culinary_editor_save_error,
                    ),
            )
        }

    try {
        if (change()) {
            val session = active.home.session
            val drafts = culinaryDrafts.list(session, active.day, storeCode)
            val queue = culinaryDrafts.queue(session)
            val report = culinary.report(session, active.day, storeCode)
            // All reads finish before this update, and the snapshot is merged with the current
            // state's rather than active's.
            updateCulinary(active) { current ->
                current.copy(
                    snapshot = report?.withLiveMeans(current.snapshot),
                    drafts = drafts,
                    queue = queue,
                    editor = null,
                )
            }
            // trySend never suspends here, and its result is ignored.
            if (api.canSubmitCulinaryReport(session)) culinaryReplayRequests.trySend(Unit)
        } else {
            showSaveError()
        }
    } catch (_: SQLiteException) {
        showSaveError()
    }
}
