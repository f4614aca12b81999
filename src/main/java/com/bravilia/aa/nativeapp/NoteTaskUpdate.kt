/*
 * Bundles a task's new status with optional executor status and per-recipient states.
 */
package com.bravilia.aa.nativeapp

data class NoteTaskUpdate(
    val status: String,
    val executorStatus: String?,
    val recipients: Map<String, NoteTaskRecipientState>? = null
)
