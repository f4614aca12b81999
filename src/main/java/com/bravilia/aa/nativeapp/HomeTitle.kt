/*
 * Returns the session's assigned store title, optionally refreshing the directory; a SQLite error
 * gives null.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.homeTitle(session: Session, refreshDirectory: Boolean): String? =
    try {
        stores.assignedTitle(session, refreshDirectory)
    } catch (_: SQLiteException) {
        null
    }
