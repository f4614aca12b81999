/*
 * Lists the photo-eligible no-sales positions for one day after checking the day and the caller's
 * store access. Store access is resolved from the session profile before reports are loaded and
 * filtered.
 */
package com.bravilia.aa.nativeapp

/** Позиции «нет продаж» за день, пригодные для фотографирования. */
internal suspend fun ArchiveRepository.noSalesHistoryPhotoRows(
    day: String,
    session: Session,
    store: String?,
): List<NoSalesArchivePosition> {
    // Non-illiquids days and days on or after culinaryDay() go to invalidArchive().
    if (!isIlliquidsDay(day) || day >= culinaryDay()) {
        invalidArchive()
    }
    // Null means unrestricted; other users are pinned to their own store code and denied without
    // one.
    val allowedStore = if (session.profile.role == "admin" || api.canViewOtherStores(session)) {
        null
    } else {
        session.profile.storeCode ?: throw AuthException(AuthFailure.AccessDenied)
    }
    if (allowedStore != null && store != null && allowedStore != store) {
        throw AuthException(AuthFailure.AccessDenied)
    }
    // An explicit store wins, otherwise the caller's own store.
    val reports = reportsInRange(session, day, day, store ?: allowedStore)
    val rows = mutableListOf<NoSalesArchivePosition>()
    readHistoryFiles(session, reports) { report, details ->
        readNoSalesArchivePositions(report, details).filterTo(rows) { it.photoEligible }
    }
    return rows
}
