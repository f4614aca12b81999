/*
 * Holds the form state for editing one illiquids position's check. The constructor defaults copy
 * the stored check into form fields, and the derived properties reinterpret those fields. canSave
 * decides whether saving may proceed, based on value ranges, photo presence, parseable numbers and
 * the busy flags.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

/**
 * The availability defaults work like this. A stored value of 0 or 1 becomes that choice with
 * empty text. Above 1, e.g. 7, it becomes choice -1 with the text "7". A negative value leaves the
 * choice null and the text empty. A photo starting with "local:" is not carried into photoUrl.
 */
data class IlliquidsEditor(
    val position: IlliquidsPosition,
    val showcase: Int? = position.check?.showcase,
    val priceTag: Int? = position.check?.priceTag,
    val availabilityChoice: Int? = position.check?.availability
        ?.takeIf { it >= 0 }
        ?.let { if (it <= 1) it.toInt() else -1 },
    val availability: String = position.check?.availability
        ?.takeIf { it > 1 }?.toString().orEmpty(),
    val request: String = position.check?.requestQuantity?.toString().orEmpty(),
    val quarantine: Int = position.check?.quarantine ?: 0,
    val exclusion: String = position.check?.excludedUntil.orEmpty(),
    val photoId: String? = null,
    val photoUrl: String? = position.check?.photo?.takeUnless { it.startsWith("local:") },
    val tagType: String? = position.check?.tagType,
    val tagQuantity: Long = position.check?.tagQuantity ?: 1L,
    val photoPreview: Boolean = false,
    val photoEdit: CulinaryMarkedPhoto? = null,
    val printPrompt: Boolean = false,
    val preparing: Boolean = false,
    val saving: Boolean = false,
    @param:StringRes val message: Int? = null
) {
    // -1 — свободное число из поля availability; отрицательное не принимается.
    val resolvedAvailability: Long?
        get() = when (val choice = availabilityChoice ?: return null) {
            -1 -> availability.toLongOrNull()?.takeIf { it >= 0L }
            else -> choice.toLong()
        }

    val deferred: Boolean
        get() = showcase == 0 && availabilityChoice == null

    // Quarantine, the tag fields and the busy flags do not count as entered data.
    val hasData: Boolean
        get() = showcase != null || priceTag != null || availabilityChoice != null ||
            availability.isNotBlank() || request.isNotBlank() || photoId != null ||
            !photoUrl.isNullOrBlank() || exclusion.isNotBlank()

    val canSave: Boolean
        get() {
            if (saving || preparing || printPrompt) return false
            val currentShowcase = showcase ?: return false
            if (currentShowcase !in 0..3 || (priceTag ?: return false) !in 0..1) return false
            if (quarantine !in 0..3) return false
            // A photo, either a new id or an existing URL, is required unless quarantine is 1 to
            // 3.
            if (photoId == null && photoUrl == null && quarantine <= 0) return false
            if (availabilityChoice == -1 && resolvedAvailability == null) return false
            // A non-blank request must parse as a non-negative whole number, so "-2" or "1.5"
            // block saving.
            if (request.isNotBlank() && request.toLongOrNull()?.let { it >= 0L } != true) {
                return false
            }
            return exclusion.isBlank() || isIlliquidsDay(exclusion)
        }
}
