/*
 * Asks the archive whether the session may be opened, and treats any SQLite error as a refusal.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.archiveAllowed(session: Session, offline: Boolean): Boolean =
    try {
        archive.mayOpen(session, offline)
    } catch (_: SQLiteException) {
        false
    }
