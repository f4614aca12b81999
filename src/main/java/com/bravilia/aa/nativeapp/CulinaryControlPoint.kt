/*
 * Lists five control points, each pairing an hour field with a minute field, and turns their
 * parsed text into a count of minutes.
 */
package com.bravilia.aa.nativeapp

internal enum class CulinaryControlPoint(
    val hour: CulinaryControlField,
    val minute: CulinaryControlField,
) {
    Morning(CulinaryControlField.Morning, CulinaryControlField.MorningMinute),
    Noon(CulinaryControlField.Noon, CulinaryControlField.NoonMinute),
    Afternoon(CulinaryControlField.Afternoon, CulinaryControlField.AfternoonMinute),
    Evening(CulinaryControlField.Evening, CulinaryControlField.EveningMinute),
    Late(CulinaryControlField.Late, CulinaryControlField.LateMinute),
    ;

    /**
     * A missing hour parses as empty text and a failed parse yields null, while a missing minute
     * defaults to "0"; hour 7, minute 30 gives 450.
     */
    fun time(input: Map<CulinaryControlField, String>): Int? {
        val h = hour.parse(input[hour].orEmpty())?.toInt() ?: return null
        val m = minute.parse(input[minute] ?: "0")?.toInt() ?: return null
        return h * 60 + m
    }

    companion object {
        /**
         * Points used by default for stock.
         */
        val stockDefaults: Set<CulinaryControlPoint> = setOf(Morning, Afternoon)
    }
}
