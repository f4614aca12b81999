/*
 * Turns wire date or date-time strings into an absolute millisecond instant and formats it back.
 * read rebuilds the match as one SimpleDateFormat input, and its utc flag makes format use UTC
 * rather than the default zone.
 */
package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 笔记的"期限"。[millis] 是真实时刻，[utc] 记着 wire 上的值是否带了时区偏移
 * （`Z` 或 `+hh:mm` 之类）。
 */
data class NoteDeadline(val millis: Long, private val utc: Boolean) {

    /**
     * 按 [pattern] 格式化；[utc] 为真时用 UTC 时区。
     */
    fun format(pattern: String, locale: Locale): String {
        val formatter = SimpleDateFormat(pattern, locale)
        if (utc) {
            formatter.timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(millis))
    }

    companion object {
        private val wireFormat = Regex(
            """(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}:\d{2}:\d{2})(?:[.,](\d+))?(Z|[+-]\d{2}:?\d{2})?)?""",
        )

        /** 解析 wire 上的日期或日期时间字符串；格式不对时返回 null。 */
        fun read(value: String): NoteDeadline? {
            val groups = wireFormat.matchEntire(value)?.destructured ?: return null
            // Unmatched optional groups arrive as empty strings.
            var (datePart, timePart, fraction, offset) = groups
            val hasTime = timePart.isNotEmpty()
            val pattern = when {
                !hasTime -> "yyyy-MM-dd"
                offset.isEmpty() -> "yyyy-MM-dd'T'HH:mm:ss.SSS"
                else -> "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
            }
            // "+hhmm" 补成 "+hh:mm"，好让 XXX 解析
            if (offset.length == 5) {
                // "+0530" becomes "+05:30".
                offset = offset.substring(0, 3) + ":" + offset.substring(3)
            }
            if (hasTime) {
                // "5" becomes 500 and "123456" becomes 123 to fit the fixed .SSS field; no
                // fraction gives 000.
                val ms = fraction.take(3).padEnd(3, '0')
                datePart = "$datePart" + "T$timePart.$ms$offset"
            }
            val position = ParsePosition(0)
            val formatter = SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false }
            val parsed = formatter.parse(datePart, position) ?: return null
            // Rejects trailing text the pattern left unconsumed; non-lenient mode already rejects
            // out-of-range fields.
            if (position.index != datePart.length) return null
            // Any offset sets utc, even a non-zero one such as +05:30.
            return NoteDeadline(parsed.time, utc = offset.isNotEmpty())
        }
    }
}
