/*
 * Bundles three strings, a day key, a clock text and a divider label, as one value compared by
 * content.
 */
package com.bravilia.aa.nativeapp

data class MessengerHistoryTime(val dayKey: String, val clock: String, val divider: String)
