package com.bravilia.aa.nativeapp

/**
 * The devices offered for one kind, plus which one is chosen.
 */
internal data class CallDeviceSection(
    val kind: CallDeviceKind,
    val options: List<CallDeviceOption>,
    /** The chosen device's id, or null when none is chosen. */
    val selectedId: String?,
)
