package com.bravilia.aa.nativeapp

import java.math.BigDecimal

/**
 * Returns true only when the draft saves. The current capture's photo is never deleted, and each
 * old id is deleted at most once.
 */
private suspend fun SessionViewModel.saveCulinaryEditor(
    active: SessionScreen.Culinary,
    snapshot: CulinarySnapshot,
    storeCode: String,
    editor: CulinaryEditor,
    stock: BigDecimal,
    reset: Boolean,
    capture: CulinaryCapturedPhoto?,
    confirmedStock: Boolean,
): Boolean {
    val session = active.home.session
    val draft = culinaryDrafts.save(
        session = session,
        snapshot = snapshot,
        storeCode = storeCode,
        dishId = editor.dish.id,
        target = editor.control.slot,
        quantity = stock,
        soldOutForDay = reset,
        localPhotoId = capture?.id,
        capturedAt = capture?.capturedAt,
        base = editor.record,
        existing = editor.draft,
        confirmedSetup = confirmedStock,
    )
    // A failed save returns before cleanup, so earlier photos are kept.
    if (!draft) return false
    // Remove earlier local photos that the saved draft no longer uses.
    listOfNotNull(editor.draft?.localPhoto, editor.capture?.id)
        .distinct()
        .filter { id -> id != capture?.id }
        .forEach { id -> culinaryDrafts.deleteUnusedPhoto(session, id) }
    return true
}
