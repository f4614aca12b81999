/*
 * Loads the no-sales history screen in one of two modes: with no date it fetches the list of
 * available dates, and with a date it loads that day's stores and then their catalog and sales
 * details. A result lands on the screen only while the state it was started for is still current,
 * which is checked by identity against mutableScreen. A day's store list is reused from
 * prefetchedNoSalesDay when it matches the session and date, and a freshly read list is stored
 * there. Auth, IO, JSON and SQLite failures turn the loading state into a failed one, while other
 * exceptions propagate.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONException

internal suspend fun SessionViewModel.fetchNoSalesHistory(
    loading: SessionScreen.NoSalesHistory,
    session: Session,
    home: SessionScreen.Home,
    latest: SessionScreen.NoSalesHistory
) {
    val next =
            try {
                val day = loading.date
                if (day == null) {
                    if (!archive.mayOpen(session, home.offline)) throw AuthException(AuthFailure.AccessDenied)
                    val dates = archive.noSalesHistoryDates(session)
                    // Prepares the first listed date in advance, and an empty list skips this.
                    dates.firstOrNull()?.let { prepareNoSalesArchiveDay(latest.analytics.home, it.iso) }
                    loading.copy(dates = dates, loading = false)
                } else {
                    val cached = prefetchedNoSalesDay
                            ?.takeIf { it.matches(session, day.iso) }
                            ?.data
                            ?.await()
                    val stores = cached ?: readNoSalesArchiveDay(home, day.iso)
                    // Another screen replaced this loading state during the read, so nothing is
                    // written.
                    if (mutableScreen.value !== loading) return
                    if (cached == null) {
                        // Cancels any stale pending preparation and replaces it with an already
                        // completed one holding this list.
                        prefetchedNoSalesDay?.data?.cancel()
                        prefetchedNoSalesDay = SessionViewModel.ArchiveDayPreparation(
                                session,
                                day.iso,
                                CompletableDeferred(stores)
                        )
                    }
                    mutableScreen.value = loading.copy(stores = stores, loading = false, detailsLoading = true)
                    val stockCodes = stores.map { it.code }
                    val productIds = stores.flatMap { store -> store.positions.map { it.row.productId } }
                    val details = prepareArchiveDayDetails(session, day.iso, stockCodes, productIds)
                    (mutableScreen.value as? SessionScreen.NoSalesHistory)
                            ?.takeIf {
                                // Details are applied only if the screen still shows this exact
                                // store list, session and date and is still waiting for details.
                                it.stores === stores &&
                                        it.analytics.home.session === session &&
                                        it.date == day &&
                                        it.detailsLoading
                            }
                            ?.let {
                                mutableScreen.value = it.copy(
                                        catalogProducts = details.products,
                                        salesByStore = details.sales,
                                        detailsLoading = false
                                )
                            }
                    return
                }
            } catch (error: Exception) {
                when (error) {
                    is AuthException,
                    is IOException,
                    is JSONException,
                    is SQLiteException -> loading.copy(loading = false, failed = true)
                    else -> throw error
                }
            }
    if (mutableScreen.value === loading) mutableScreen.value = next
}
