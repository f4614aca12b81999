/*
 * Immutable snapshot of one session's broadcast queue, with dismiss progress and failure flags.
 */
package com.bravilia.aa.nativeapp

data class EmergencyInboxState(
    val session: Session,
    val broadcasts: List<EmergencyBroadcast> = emptyList(),
    val acknowledging: Boolean = false,
    val failed: Boolean = false,
)
