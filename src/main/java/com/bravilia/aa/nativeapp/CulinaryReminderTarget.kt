/*
 * A reminder target applies to a profile only in its store and on its day.
 */
package com.bravilia.aa.nativeapp

import java.util.Date

data class CulinaryReminderTarget(
    val day: String,
    val store: String,
    val slot: CulinarySlot,
) {
    fun matches(profile: Profile, now: Long) =
        profile.storeCode == store && day == Date(now).culinaryDay()
}
