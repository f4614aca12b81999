/*
 * A closed set of live updates: connect and disconnect signals, a map of lock owners, or a parsed
 * summary.
 */
package com.bravilia.aa.nativeapp

internal sealed interface StorefrontLiveUpdate {
    data object Connected : StorefrontLiveUpdate
    data object Disconnected : StorefrontLiveUpdate
    data class Locks(val owners: Map<String, String>) : StorefrontLiveUpdate
    data class Summary(val value: StorefrontLiveSummary) : StorefrontLiveUpdate
}
