/*
 * Immutable snapshot of one note's thread: its loaded comments, the unsent draft with attached
 * photos and voice, and flags and nullable integer codes for in-progress work and errors. Since
 * every property is a val, any state change means building a new instance, typically via copy.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class NoteThread(
    val note: String,
    val id: UUID = UUID.randomUUID(),
    val comments: List<NoteComment> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false,
    val draft: String = "",
    val photos: List<ArchiveOutput> = emptyList(),
    val preparingPhoto: Boolean = false,
    val voice: ChatVoiceDraft? = null,
    val viewer: NotePhotoViewer? = null,
    val recordingSince: Long? = null,
    val voiceBusy: Boolean = false,
    val sending: Boolean = false,
    val taskChanging: Boolean = false,
    val openingProduct: Boolean = false,
    val comparison: NoteProductComparison? = null,
    val forward: NoteForward? = null,
    val forwardedCount: Int? = null,
    val mutationError: Int? = null,
    val commentPhotoError: Boolean = false,
    val productError: Int? = null,
    val taskError: Int? = null,
    val operation: UUID? = null,
    val sendError: Int? = null
)
