package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

/**
 * A database error yields no title instead of throwing.
 */
private suspend fun SessionViewModel.homeTitle(session: Session, refreshDirectory: Boolean): String? =
    try {
        stores.assignedTitle(session, refreshDirectory)
    } catch (_: SQLiteException) {
        null
    }
