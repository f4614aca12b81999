/*
 * Holds one archived report's metadata for display: the date is converted through reportIsoDate,
 * and the byte size is rendered in Б, КБ or МБ.
 */
package com.bravilia.aa.nativeapp

import java.util.Locale

data class ArchivedReport(
    val name: String,
    val store: String,
    val date: String,
    val size: Long,
    val importedAt: String?,
    val downloadPath: String?,
) {
    val isoDate: String?
        get() = reportIsoDate(date)

    /**
     * The thresholds use 1024, so 512 gives "512 Б" and 1536 gives "1.5 КБ"; Locale.ROOT keeps a
     * dot as the decimal separator.
     */
    fun readableSize(): String = when {
        size < 1024L -> "$size Б"
        size < 1024L * 1024L -> String.format(Locale.ROOT, "%.1f КБ", size / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f МБ", size / (1024.0 * 1024.0))
    }
}
