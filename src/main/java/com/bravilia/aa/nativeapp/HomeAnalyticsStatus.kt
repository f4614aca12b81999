package com.bravilia.aa.nativeapp

/**
 * The Home tile's analytics date: the account's catalog stamp against the server's table-file
 * generation (sync/getTableFileDate), with the old app's dates when the stamp has no sync time.
 * The server is asked unless forceRefresh is false; without its answer the local dates decide.
 */
internal suspend fun SessionViewModel.homeAnalyticsStatus(session: Session, forceRefresh: Boolean?): NoSalesAnalyticsStatus {
    val generation = if (forceRefresh == false) null else try {
        api.catalogGeneration(session)
    } catch (_: AuthException) {
        null
    }
    return NoSalesAnalyticsStatus.resolve(
        catalog.snapshotStamp(session),
        generation,
        flutter = flutterSession.analyticsDates(session.profile.organization),
    )
}
