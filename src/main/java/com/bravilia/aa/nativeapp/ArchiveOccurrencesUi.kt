/*
 * Pairs the current selection's occurrence state, or null, with a forced-reload callback.
 */
package com.bravilia.aa.nativeapp

internal data class ArchiveOccurrencesUi(
    val state: ArchiveOccurrenceState?,
    val retry: () -> Unit
)
