package com.bravilia.aa.nativeapp

import androidx.room.Embedded
import androidx.room.Entity

/**
 * The key is composite, so the same entry under two scopes is two separate rows. Scope is a column
 * taken from the embedded draft.
 */
@Entity(
    tableName = "culinary_interim_photo",
    primaryKeys = ["scope", "entry"],
)
public data class CulinaryInterimPhoto(
    public val entry: String,
    @Embedded public val draft: CulinaryDraft,
    public val settled: Boolean = false,
) {
    /**
     * Builds an Interim check marked pending. Unparseable stock text becomes null, a blank
     * photo gives a null photo, and entry fills the check's entry.
     */
    internal fun asPendingCheck(author: String): CulinaryCheck = CulinaryCheck(
        product = draft.product,
        slot = CulinarySlot.Interim,
        stock = draft.stock?.toBigDecimalOrNull(),
        photo = draft.photo.ifBlank { null },
        version = draft.version,
        operation = draft.operation,
        capturedAt = draft.capturedAt,
        entry = entry,
        author = author,
        localPhoto = draft.localPhoto,
        pending = true,
    )
}
