/*
 * A loading, loaded-with-a-value, or failed state for a history check.
 */
package com.bravilia.aa.nativeapp

internal sealed interface ReportHistoryCheckState<out T> {
    data object Loading : ReportHistoryCheckState<Nothing>
    data class Loaded<out T>(val check: T) : ReportHistoryCheckState<T>
    data object Failed : ReportHistoryCheckState<Nothing>
}
