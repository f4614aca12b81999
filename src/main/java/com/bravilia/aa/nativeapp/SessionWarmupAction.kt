/*
 * Warms a session's data by running session setup, illiquids preparation and no-sales timing
 * concurrently, then warming archive reports. A null session does nothing.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private class SessionWarmupAction(
    private val viewModel: SessionViewModel,
) : suspend (Session?) -> Unit {
    override suspend fun invoke(session: Session?) {
        session ?: return
        // coroutineScope waits for all three children, so archive warming starts only after every
        // step ends.
        coroutineScope {
            launch {
                runSessionStep(viewModel, session)
            }
            launch {
                try {
                    // Progress is reported only while the screen still holds this same session
                    // instance, checked by identity.
                    val currentHome = viewModel.mutableScreen.value
                        .accountHome
                        ?.takeIf { it.session === session }
                    if (currentHome != null) {
                        viewModel.analyticsIlliquidsProgress(currentHome)
                    }
                    when (viewModel.prepareIlliquids(session)) {
                        // Denied access stores an empty progress under the illiquids key instead
                        // of reporting progress.
                        CatalogSyncResult.AccessDenied -> {
                            viewModel.rememberDashboardProgress(session, "illiquids", DashboardProgress())
                        }
                        else -> {
                            if (currentHome != null) {
                                viewModel.analyticsIlliquidsProgress(currentHome)
                            }
                        }
                    }
                } catch (e: SQLiteException) {
                    // SQLite failures end this step silently.
                }
            }
            launch {
                viewModel.prepareNoSalesTiming(session)
            }
        }
        // Read again after the steps, since the screen may have switched sessions meanwhile.
        val archiveHome = viewModel.mutableScreen.value
            .accountHome
            ?.takeIf { it.session === session }
        if (archiveHome != null) viewModel.warmArchiveReports(archiveHome)
    }
}
