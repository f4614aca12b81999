/*
 * Loads the illiquids archive screen. With no date, it fetches the date list, starts preparing the
 * newest day and shows the list. With a date, it shows that day's snapshot, then adds store sales
 * and catalog products. Every screen write is guarded by identity checks, so a result lands only
 * on the screen it started for.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONException

internal suspend fun SessionViewModel.runIlliquidsHistoryLoad(
    pending: SessionScreen.IlliquidsHistory,
    session: Session,
    active: SessionScreen.IlliquidsHistory,
) {
    val failed = pending.copy(loading = false, error = true)
    var shownDay: SessionScreen.IlliquidsHistory? = null
    try {
        val selectedDate = pending.date
        if (selectedDate == null) {
            val dates = illiquidsHistory.dates(session)
            dates.firstOrNull()?.let { newest ->
                prepareIlliquidsArchiveDay(active.analytics.home, newest.iso)
            }
            val latest = pending.copy(loading = false, dates = dates)
            // Only replace the screen if the user has not navigated elsewhere meanwhile.
            if (mutableScreen.value === pending) mutableScreen.value = latest
            return
        } else {
            // Reuses a preparation for this session and date by awaiting it; a preparation for any
            // other day is not used here.
            val prepared = prefetchedIlliquidsDay
                ?.takeIf { it.matches(session, selectedDate.iso) }
                ?.data
                ?.await()
            val archiveDay = prepared ?: illiquidsHistory.day(session, selectedDate.iso)
            // Returns without publishing or caching if the user left the pending screen while the
            // day loaded.
            if (mutableScreen.value !== pending) return
            // A freshly fetched day cancels any other preparation and is cached as a completed
            // deferred, so a repeat load of this day skips the fetch.
            if (prepared == null) {
                prefetchedIlliquidsDay?.data?.cancel()
                prefetchedIlliquidsDay = SessionViewModel.ArchiveDayPreparation(session, selectedDate.iso, CompletableDeferred(archiveDay))
            }
            val loadedDay = pending.copy(loading = false, snapshot = archiveDay, detailsLoading = true)
            mutableScreen.value = loadedDay
            shownDay = loadedDay
            val details = prepareArchiveDayDetails(
                session = session,
                day = selectedDate.iso,
                storeCodes = archiveDay.stores.map(IlliquidsHistoryStore::code),
                productIds = archiveDay.positions.map(IlliquidsCheck::article),
            )
            // Details apply only while the screen still shows this exact snapshot, session and
            // date and still waits for details.
            val current = mutableScreen.value
            if (current is SessionScreen.IlliquidsHistory &&
                current.snapshot === archiveDay &&
                current.analytics.home.session === session &&
                current.date == selectedDate &&
                current.detailsLoading
            ) {
                mutableScreen.value = current.copy(detailsLoading = false, salesByStore = details.sales, catalogProducts = details.products)
            }
            return
        }
    } catch (e: AuthException) {
    } catch (e: IOException) {
    } catch (e: JSONException) {
    } catch (e: SQLiteException) {
    }
    // Reached only after a caught failure: a still-pending screen becomes the error state, while
    // an already shown day keeps its snapshot and only marks the details failed.
    val shown = shownDay
    val current = mutableScreen.value
    if (current === pending) {
        mutableScreen.value = failed
    } else if (shown != null &&
        current is SessionScreen.IlliquidsHistory &&
        current.snapshot === shown.snapshot &&
        current.analytics.home.session === session &&
        current.date == shown.date &&
        current.detailsLoading
    ) {
        mutableScreen.value = current.copy(detailsLoading = false, error = true)
    }
}
