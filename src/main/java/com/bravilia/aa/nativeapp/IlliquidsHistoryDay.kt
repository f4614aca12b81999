/*
 * Groups a day's history stores with the checks for that day.
 */
package com.bravilia.aa.nativeapp

internal data class IlliquidsHistoryDay(
    val stores: List<IlliquidsHistoryStore>,
    val positions: List<IlliquidsCheck>,
)
