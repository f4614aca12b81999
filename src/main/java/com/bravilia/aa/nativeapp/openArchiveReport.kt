/*
 * Loads the details of an archived report and writes them, or an error message, into the selected
 * report of the archive screen that was current when loading began.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONException

internal suspend fun SessionViewModel.openArchiveReport(view: ArchiveReportView, active: SessionScreen.Archive, report: ArchivedReport, loading: SessionScreen.Archive) {
    val updated = try {
        val details = archive.details(active.home.session, report)
        view.copy(
            details = details,
            loading = false
        )
    } catch (_: AuthException) {
        view.copy(
            message = R.string.archive_detail_error,
            loading = false
        )
    } catch (_: IOException) {
        view.copy(
            message = R.string.archive_detail_error,
            loading = false
        )
    } catch (_: JSONException) {
        view.copy(
            message = R.string.archive_detail_error,
            loading = false
        )
    }
    // Результат применяется, только если экран не сменился за время загрузки
    if (mutableScreen.value === loading) mutableScreen.value = loading.copy(
        selectedReport = updated
    )
}
