/*
 * Holds an optional attached photo; a new state starts out loading.
 */
package com.bravilia.aa.nativeapp

internal data class TaskAttachmentState(
    val photo: TaskAttachment? = null,
    val loading: Boolean = true,
)
