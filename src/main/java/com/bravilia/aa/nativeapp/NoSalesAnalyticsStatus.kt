/*
 * Works out how fresh the no-sales analytics data is and which day label to show. resolve draws on
 * a catalog stamp, an import generation and optional Flutter dates. It picks a source date, shows
 * a yyyy-MM-dd prefix as dd.MM, and rates that date against the local clock.
 */
package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class NoSalesAnalyticsStatus(
    val kind: NoSalesAnalyticsKind = NoSalesAnalyticsKind.NotSynced,
    val date: String? = null,
    val importing: Boolean = false,
    val fromDatabase: Boolean = false,
) {
    companion object {
        private val fileDay = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

        fun resolve(
            stamp: CatalogStamp?,
            generation: CatalogGeneration?,
            now: Date = Date(),
            flutter: FlutterAnalyticsDates? = null,
        ): NoSalesAnalyticsStatus {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
            val validTime = stamp?.synchronizedAt?.takeIf { it > 0L }
            // Flutter dates are used only when the stamp has no positive sync time.
            val databaseSync = if (validTime == null) flutter else null
            var sourceDate = stamp?.generation
            if (sourceDate == null) sourceDate = databaseSync?.tableFile?.validDay(format)
            // A finished generation replaces the source date even when its fileDate is null, while
            // an importing one replaces it only when fileDate is present.
            if (generation != null && !generation.importing) sourceDate = generation.fileDate
            else if (generation?.fileDate != null) sourceDate = generation.fileDate
            val imported = sourceDate?.take(10)
            // For example, a source date of day 07 in month 03 is shown as 07.03, and a text that
            // doesn't match the pattern is shown unchanged.
            val shown = imported?.takeIf { fileDay.matches(it) }?.let { "${it.takeLast(2)}.${it.substring(5, 7)}" } ?: sourceDate
            if (generation?.importing == true) return NoSalesAnalyticsStatus(NoSalesAnalyticsKind.Preparing, shown, importing = true)
            if (sourceDate == null) {
                // A stamp time is formatted in the default time zone, and every fallback result is
                // marked fromDatabase.
                val fallback = validTime?.let { SimpleDateFormat("dd.MM", Locale.ROOT).format(Date(it)) }
                    ?: databaseSync?.databaseSync?.validDay(format)?.let { "${it.takeLast(2)}.${it.substring(5, 7)}" }
                    ?: return NoSalesAnalyticsStatus()
                return NoSalesAnalyticsStatus(NoSalesAnalyticsKind.Current, fallback, fromDatabase = true)
            }
            val calendar = Calendar.getInstance().apply { time = now }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            // A date other than today's local date counts as Preparing from 8:00 on and as Stale
            // before then.
            val kind = when {
                imported == format.format(now) -> NoSalesAnalyticsKind.Current
                hour >= 8 -> NoSalesAnalyticsKind.Preparing
                else -> NoSalesAnalyticsKind.Stale
            }
            return NoSalesAnalyticsStatus(kind, shown, false)
        }

        /**
         * The first ten characters must match the pattern and parse strictly, so a month of 13
         * gives null.
         */
        private fun String.validDay(format: SimpleDateFormat): String? = take(10)
            .takeIf { it.matches(fileDay) }
            ?.also { value -> runCatching { format.parse(value) }.getOrNull() ?: return null }
    }
}
