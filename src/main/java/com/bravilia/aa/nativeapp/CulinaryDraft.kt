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
)
