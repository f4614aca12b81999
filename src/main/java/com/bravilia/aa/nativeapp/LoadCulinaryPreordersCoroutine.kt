/*
 * Loads culinary preorders for a day and stores the board and drafts in one database transaction.
 * The result is merged into the culinary screen only while this load is still the current one,
 * which is checked by identity on the load request. A storage failure sets an error message
 * instead. Queued preorders are refreshed after either outcome.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction

internal suspend fun SessionViewModel.loadCulinaryPreordersCoroutine(
    active: SessionScreen.Culinary,
    view: CulinaryPreorderView,
    force: Boolean,
    loadRequest: Any,
    previous: CulinaryPreorderView,
) {
    try {
        val session = active.home.session
        // The offline read is used only when the load is not forced and either the screen or the
        // view is offline.
        val result = culinaryPreorders.read(session, view.day, !force && (active.offline || view.offline))
        val (board, drafts) = database.withTransaction {
            culinaryPreorderTransaction(session, view, result)
        }
        updateCulinary(active) { current ->
            val currentView = current.preorders
            // A newer load has replaced this one; its result is dropped.
            if (currentView == null || currentView.loadRequest !== loadRequest) {
                return@updateCulinary current
            }
            val published = currentView.copy(
                board = if (result.denied || currentView.board === previous.board) board else currentView.board,
                offline = result.offline,
                messageResId = messageResource(result, board),
                drafts = if (result.denied || currentView.drafts === previous.drafts) drafts else currentView.drafts,
            )
            // While a compose product is open, a fresh editor is built from the published view.
            val editor = if (published.composeProduct == null) {
                published.editor
            } else {
                createCulinaryPreorderEditor(current, published)
            }
            current.copy(preorders = published.copy(editor = editor))
        }
        loadInitialCulinaryPreorderDelivery()
    } catch (e: SQLiteException) {
        updateCulinary(active) { current ->
            val currentView = current.preorders
            if (currentView == null || currentView.loadRequest !== loadRequest) current
            else {
                current.copy(
                    preorders = currentView.copy(delivery = null, messageResId = R.string.storage_error),
                )
            }
        }
    }
    refreshQueuedCulinaryPreorders(active.home.session, view.day)
}
