/*
 * Refreshes the illiquids screen by reading the warehouse picking for the selected date at the
 * same time as a catalog sync, then publishing both with a status message.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun SessionViewModel.refreshIlliquidsCoroutine(
    coroutineScope: CoroutineScope,
    entering: Boolean,
    session: Session,
    checksOnly: Boolean,
    loadedPicking: Ref.ObjectRef<ReportPickingIndex?>,
    selectedDate: String,
    home: SessionScreen.Home,
    illiquids: SessionScreen.Illiquids,
) {
    // The warehouse read runs alongside the catalog sync.
    val pickingLoad = coroutineScope.async { readWarehousePicking(session, selectedDate) }
    // When entering, prepareIlliquids runs instead of refresh, so checksOnly has no effect.
    val syncResult = if (!entering) {
        this.illiquids.refresh(session, checksOnly)
    } else {
        prepareIlliquids(session)
    }
    // Current and Updated need no message, while each other sync outcome maps to a status string.
    val messageResId = when (syncResult) {
        CatalogSyncResult.AccessDenied -> R.string.access_denied
        CatalogSyncResult.Importing -> R.string.catalog_importing
        CatalogSyncResult.Unavailable -> R.string.offline
        CatalogSyncResult.Current,
        CatalogSyncResult.Updated,
        -> null
    }
    val picking = pickingLoad.await()
    // On AccessDenied the picking is still awaited but discarded. The Ref lets the caller see what
    // was published.
    loadedPicking.element = if (syncResult == CatalogSyncResult.AccessDenied) null else picking
    publishIlliquids(
        home,
        selectedDate,
        session,
        loadedPicking.element,
        illiquids,
        false,
        messageResId,
    )
}
