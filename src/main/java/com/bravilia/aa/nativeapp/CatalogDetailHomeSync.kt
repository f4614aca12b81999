package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

/**
 * Brings the account's stock catalog up to date while a product card shows, so its details flow
 * (which watches the stock tables) re-reads them; a failure leaves the cached details.
 */
internal suspend fun catalogDetailHomeSync(model: SessionViewModel, session: Session) {
    try {
        model.stock.refresh(session, reuseCurrent = true)
    } catch (_: SQLiteException) {
    }
}
