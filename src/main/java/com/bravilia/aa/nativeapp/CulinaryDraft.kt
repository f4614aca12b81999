package com.bravilia.aa.nativeapp

import androidx.room.Entity

/**
 * One unsent check per scope, day, store, product and slot.
 */
@Entity(tableName = "culinary_draft", primaryKeys = ["scope", "day", "store", "product", "slot"])
data class CulinaryDraft(
    val scope: String,
    val day: String,
    val store: String,
    val product: String,
    val slot: String,
    val version: Int,
    val baseOperation: String?,
    val operation: String,
    val capturedAt: Long,
    val stock: String?,
    val reset: Boolean,
    val state: CulinaryDraftStatus = CulinaryDraftStatus.Local,
    val photo: String = "",
    val confirmedStock: Boolean = false,
    val localPhoto: String? = null,
    val summaryFloor: Int? = null,
) {
    /** An uploaded photo URL or a local photo file waiting for upload. */
    val hasPhoto: Boolean get() = photo.isNotEmpty() || localPhoto != null

    /** A weighing slot whose draft, not a reset, still has no stock. */
    val needsStock: Boolean
        get() = !reset && stock == null && CulinarySlot.entries.any { it.wire == slot && it.stockRequired }

    /**
     * Marked Conflict, or the server check has moved past the version this draft started from
     * under another operation.
     */
    fun conflictsWith(check: CulinaryCheck?): Boolean =
        state == CulinaryDraftStatus.Conflict ||
            (check != null && check.operation != operation && (check.version ?: 0) > version)

    /** A draft the queue sends: not waiting for stock, and local or handed on for sending. */
    val readyToSend: Boolean
        get() = !needsStock && (state == CulinaryDraftStatus.Local || state.awaitingReceipt)

    /** The server check is still the one this draft was started from: its version and operation, or none for a fresh draft. */
    fun matches(check: CulinaryCheck?): Boolean =
        if (check == null) version == 0 else check.version == version && check.operation == baseOperation
}
