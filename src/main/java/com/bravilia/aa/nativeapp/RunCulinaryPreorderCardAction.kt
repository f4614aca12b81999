package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

private suspend fun SessionViewModel.runCulinaryPreorderCardAction(
    active: SessionScreen.Culinary,
    action: CulinaryPreorderCardAction,
    board: CulinaryPreorderBoard,
    view: CulinaryPreorderView
) {
    val session = active.home.session
    val repository = culinaryPreorderDrafts
    var message: Int? = null
    val changed = try {
        when (action) {
            is CulinaryPreorderCardAction.Cancel -> {
                // Cancel only a row whose version still matches the card; a newer version makes
                // this false and shows the "order changed" message.
                val preorder = board.rows.firstOrNull {
                    it.id == action.id && it.version == action.version
                }
                if (preorder != null) {
                    repository.cancel(session, view.day, preorder)
                } else {
                    false
                }
            }

            is CulinaryPreorderCardAction.Discard -> {
                repository.discardConflict(session, action.id, action.operation)
            }
        }
    } catch (_: SQLiteException) {
        // Leaving changed null keeps the storage error from being replaced below.
        message = R.string.storage_error
        null
    }
    if (changed != null) {
        message = if (changed) null else R.string.culinary_preorder_order_changed
    }
    // Drafts are reloaded even after a failed action; null keeps the drafts already on screen.
    val saved = try {
        repository.drafts(session, view.day)
    } catch (_: SQLiteException) {
        null
    }
    updateCulinary(active) { current ->
        val preorders = current.preorders
        // Only the card action that started this run may apply its result.
        if (preorders?.cardAction !== action) {
            return@updateCulinary current
        }
        current.copy(
            preorders = preorders.copy(
                message = message ?: preorders.message,
                drafts = saved ?: preorders.drafts
            )
        )
    }
    // Replay is requested only after a cancel that succeeded, and only when the session can
    // submit.
    if (message == null && action is CulinaryPreorderCardAction.Cancel &&
        api.canSubmitCulinaryPreorders(session)
    ) {
        culinaryPreorderReplayRequests.trySend(Unit)
    }
    refreshQueuedCulinaryPreorders(session, view.day)
}
