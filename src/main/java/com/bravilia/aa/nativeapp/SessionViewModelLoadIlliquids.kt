/*
 * Loads the illiquids screen of a SessionViewModel by reading a local overview and, on refresh,
 * syncing it and publishing again. publishIlliquids merges each overview read into the current
 * Illiquids state in mutableScreen, keeping store, selection, editor and gallery only where the
 * new overview still allows them. loadIlliquidsDetails runs the sync and a picking index load at
 * the same time, then chooses the message from the sync result. Every step first checks that the
 * screen still holds the same home instance and day, so a late result never overwrites a newer
 * screen.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Without refresh it only publishes the local overview, adding the offline message when home is
 * offline. With refresh it skips that publish and runs the sync and resumeIlliquidsSync, but only
 * while the screen still matches. Any SQLiteException in either path ends as storage_error on a
 * matching screen.
 */
internal suspend fun SessionViewModel.loadIlliquidsScreen(
    refresh: Boolean,
    home: SessionScreen.Home,
    day: String,
    session: Session,
    picking: ReportPickingIndex?,
    view: SessionScreen.Illiquids,
    entering: Boolean,
    checksOnly: Boolean,
) {
    try {
        if (!refresh) {
            publishIlliquids(home, day, session, picking, view, false, if (home.offline) R.string.offline else null)
        }
        val synced = mutableScreen.value as? SessionScreen.Illiquids
        if (!refresh) return
        // Identity comparison: a new Home instance counts as a different screen even if its
        // content is equal.
        if (synced?.analytics?.home !== home || synced.day != day) return
        coroutineScope {
            loadIlliquidsDetails(home, day, session, view, entering, checksOnly)
        }
        resumeIlliquidsSync(this, home)
    } catch (error: SQLiteException) {
        // Ошибка хранилища: показываем сообщение, если экран всё ещё тот же.
        val synced = mutableScreen.value as? SessionScreen.Illiquids
        if (synced?.analytics?.home === home && synced.day == day) {
            mutableScreen.value = synced.copy(refreshing = false, message = R.string.storage_error)
        }
    }
}

internal suspend fun SessionViewModel.publishIlliquids(
    home: SessionScreen.Home,
    day: String,
    session: Session,
    picking: ReportPickingIndex?,
    base: SessionScreen.Illiquids,
    refreshing: Boolean,
    message: Int?,
) {
    val overview = illiquids.read(session, day, home.storeTitle, !home.offline)
    // Экран мог смениться, пока шло чтение, —
    // не затираем его состояние устаревшим снимком.
    val current = mutableScreen.value as? SessionScreen.Illiquids ?: return
    if (current.analytics?.home !== home || current.day != day) return
    // Без доступа ко всем магазинам берём магазин профиля; код остаётся, только если он есть в обзоре.
    val candidateStore = if (overview != null && !overview.acrossStores) session.profile.storeCode else current.store
    val selectedStore = candidateStore?.takeIf { code -> overview?.stores?.any { it.code == code } == true }
    // The gallery survives when the overview covers all stores or when its non-empty store equals
    // the selected store. A null overview always drops it.
    val gallery = current.gallery?.takeIf { value ->
        overview?.let { ready ->
            ready.acrossStores || (!value.store.isNullOrEmpty() && value.store == selectedStore)
        } == true
    }
    // The selection is matched again by store and article to the fresh position object. With no
    // match, both selected and the editor are cleared.
    val selected = current.selected?.let { target ->
        overview?.positions?.firstOrNull { it.store == target.store && it.article == target.article }
    }
    mutableScreen.value = current.copy(
        overview = overview,
        snapshot = overview,
        picking = picking,
        store = selectedStore,
        acrossSelection = current.acrossSelection && overview?.acrossStores == true,
        selected = selected,
        editor = current.editor?.takeIf { selected != null },
        gallery = gallery,
        refreshing = refreshing,
        message = message,
    )
    // Обновляем права активной сессии по свежему обзору.
    if (!refreshing && message == null && overview != null) {
        val rights = mutableActiveIlliquidsRights.value
        // Rights change only for the same session instance, so a switched session keeps its own
        // rights.
        if (rights?.session === session) {
            mutableActiveIlliquidsRights.value = ActiveIlliquidsRights(
                session,
                IlliquidsRights(overview.acrossStores, overview.canEdit),
            )
        }
    }
    // Успешное чтение снимает отложенное возобновление после закрытия карточки.
    if (!refreshing && message == null && base.selected != null &&
        illiquidsResumeAfterClose === session
    ) {
        illiquidsResumeAfterClose = null
    }
}

private suspend fun SessionViewModel.loadIlliquidsDetails(
    home: SessionScreen.Home,
    day: String,
    session: Session,
    view: SessionScreen.Illiquids,
    entering: Boolean,
    checksOnly: Boolean,
) {
    // Only when the view's overview is limited to one store is the sync restricted to the profile
    // store; otherwise this is null.
    val accessible = view.overview?.takeIf { !it.acrossStores }?.let { session.profile.storeCode }
    coroutineScope {
        val pickingResult = async {
            // Any picking failure becomes null and the current picking is reused. Cancellation is
            // rethrown so the scope can still cancel.
            runCatching {
                reportPickingIndex(session, day, !home.offline, PickingEnrichment.INDEX_ONLY)
            }.getOrElse {
                if (it is CancellationException) throw it
                null
            }
        }
        val result = illiquids.sync(
            session,
            Instant.now(),
            InventorySync.Kind.IlliquidsRefresh,
            entering,
            accessible,
            checksOnly,
        )
        // Awaited after the sync, so both finish before the screen is checked again.
        val picking = pickingResult.await()
        val current = mutableScreen.value as? SessionScreen.Illiquids ?: return@coroutineScope
        if (current.analytics?.home !== home || current.day != day) {
            return@coroutineScope
        }
        when (result) {
            is InventorySync.Result.Applied -> publishIlliquids(
                home,
                day,
                session,
                picking ?: current.picking,
                current,
                false,
                if (result.warning) R.string.illiquids_warning else null,
            )
            // Offline, a timed-out refresh starts the screen's load again.
            is InventorySync.Result.RefreshTimeout -> if (home.offline) loadIlliquids(current)
            // These results keep the last overview, publish it again and show the warning.
            InventorySync.Result.Unavailable,
            InventorySync.Result.Conflict,
            InventorySync.Result.InvalidResponse -> publishIlliquids(
                home,
                day,
                session,
                picking ?: current.picking,
                current,
                false,
                R.string.illiquids_warning,
            )
            // If the stored session is cleared, the whole screen becomes the auth_expired message.
            // If clearing fails, it is reported as storage_error.
            InventorySync.Result.Unauthorized -> if (clearStoredSession()) {
                mutableScreen.value = SessionScreen.Message(R.string.auth_expired)
            } else {
                publishIlliquids(
                    home,
                    day,
                    session,
                    picking ?: current.picking,
                    current,
                    false,
                    R.string.storage_error,
                )
            }
            // Published with no message, which also lets publishIlliquids update the active
            // rights.
            InventorySync.Result.Inventory,
            InventorySync.Result.Suspended,
            InventorySync.Result.PayloadTooLarge ->
                publishIlliquids(home, day, session, picking ?: current.picking, current, false, null)
        }
    }
}
