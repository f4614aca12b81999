package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

private suspend fun SessionViewModel.updateCulinaryPreorder(
    active: SessionScreen.Culinary,
    change: suspend (Session, CulinaryPreorderView, CulinaryPreorderEditor, CulinaryPreorderBoard) -> Boolean,
    view: CulinaryPreorderView,
    editor: CulinaryPreorderEditor,
    board: CulinaryPreorderBoard,
    validationError: Int,
    saving: CulinaryPreorderEditor,
) {
    val session = active.home.session
    val updated = try {
        if (change(session, view, editor, board)) {
            view.copy(
                drafts = culinaryPreorderDrafts.drafts(session, view.day),
                editor = null,
            )
        } else {
            view.copy(editor = editor.copy(error = validationError))
        }
    } catch (_: SQLiteException) {
        view.copy(editor = editor.copy(error = R.string.storage_error))
    }
    updateCulinary(active) {
        // Identity check: apply only if the editor being saved is still the current one; a newer
        // edit wins.
        if (it.preorders?.editor !== saving) return@updateCulinary it
        // A finished shared recording closes the preorder view entirely.
        val finishedSharedRecording = updated.composeProduct != null && updated.editor == null
        it.copy(preorders = if (finishedSharedRecording) null else updated)
    }
    // Replay and refresh run only on a successful save, when the editor closed.
    if (updated.editor == null) {
        if (api.canSubmitCulinaryPreorders(session)) {
            culinaryPreorderReplayRequests.trySend(Unit)
        }
        refreshQueuedCulinaryPreorders(session, view.day)
    }
}
