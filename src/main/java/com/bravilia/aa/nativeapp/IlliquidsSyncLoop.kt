/*
 * Debounces illiquids update signals and, for each burst, either reloads the active illiquids view
 * or refreshes illiquids for an online analytics dashboard and bumps its revision counter. Each
 * signal waits 200 ms, discards at most one queued signal, then suspends until the screen matches
 * the session's illiquids predicate.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

internal suspend fun SessionViewModel.illiquidsSyncLoop(
            illiquidsUpdates: Channel<Unit>,
            session: Session,
        ) {
            for (@Suppress("UNUSED_VARIABLE") mutation in illiquidsUpdates) {
                delay(200)
                // Drop one further signal that arrived during the delay.
                illiquidsUpdates.tryReceive()
                // Suspends until mutableScreen holds a value matching the predicate, so no reload
                // runs against an unrelated screen.
                mutableScreen.first(illiquidsScreenPredicate(session))
                val activeIlliquids = activeIlliquids(session)
                if (activeIlliquids != null) {
                    loadIlliquids(activeIlliquids, assumeMutationQueued = true, preserveVisibleData = true)
                    // Waiting for illiquidsJob stops the next signal from starting a load that
                    // overlaps this one.
                    illiquidsJob?.join()
                    continue
                }
                activeAnalyticsDashboard(session)
                    ?.home
                    ?.takeIf { !it.offline }
                    ?.let {
                        // A SQLiteException from refresh is swallowed, so the revision stays
                        // unchanged and the loop keeps running.
                        try {
                            illiquids.refresh(session, true)
                            // Re-reads the dashboard after the suspending refresh so the increment
                            // applies to the current screen state.
                            activeAnalyticsDashboard(session)?.let { current ->
                                mutableScreen.value =
                                    current.copy(
                                        dashboardIlliquidsRevision = current.dashboardIlliquidsRevision + 1,
                                    )
                            }
                        } catch (_: SQLiteException) {
                        }
                    }
            }
        }
