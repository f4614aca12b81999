/*
 * Lists the note checks, each pairing a string key with a label resource id.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class NoteCheck(val key: String, @param:StringRes val label: Int) {
    Showcase("check_showcase", R.string.verification_showcase),
    PriceTag("check_price_tag", R.string.verification_price_tag),
    Availability("check_availability", R.string.verification_availability),
    /**
     * Inventory takes its label from a notes_ resource, unlike the other three.
     */
    Inventory("check_inventory", R.string.notes_check_inventory),
}
