/*
 * Pairs a through value with the positions' history timelines.
 */
package com.bravilia.aa.nativeapp

internal data class IlliquidsHistoryPeriod(
    val through: String,
    val positions: List<IlliquidsHistoryTimeline>,
)
