/*
 * Groups a session, a day string, an optional store and an illiquids flag.
 */
package com.bravilia.aa.nativeapp

data class ArchiveOccurrenceSelection(
    val session: Session,
    val day: String,
    val store: String?,
    val illiquids: Boolean,
)
