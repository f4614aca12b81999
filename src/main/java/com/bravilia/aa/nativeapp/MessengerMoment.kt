/*
 * Holds a parsed instant, its display zone and leftover microseconds.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import java.util.TimeZone

internal data class MessengerMoment(
    val instant: Date,
    val displayZone: TimeZone,
    val subMillisecondMicros: Int,
)
