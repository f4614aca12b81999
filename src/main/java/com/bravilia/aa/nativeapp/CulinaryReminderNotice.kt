/*
 * Parses a culinary reminder push intent into a notice, then decides whether it applies to the
 * signed-in profile at a given time; a notice matches only when organization, recipient, store and
 * current culinary day all agree.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent

data class CulinaryReminderNotice(
    val organization: String,
    val recipient: String,
    val target: CulinaryReminderTarget,
) {
    fun matches(profile: Profile, now: Long) =
        organization == profile.organization &&
            recipient == profile.id &&
            target.matches(profile, now)

    companion object {
        fun read(intent: Intent): CulinaryReminderNotice? {
            if (intent.getStringExtra("type") != "culinary_reminder") return null
            val organization = intent.getStringExtra("org_code")?.takeIf(String::isNotBlank) ?: return null
            val recipient = intent.getStringExtra("user_id")?.takeIf(String::isNotBlank) ?: return null
            val store = intent.getStringExtra("store_code")?.takeIf(String::isNotBlank) ?: return null
            // The date must come back unchanged from a zero-day shift, so only values already in
            // the form shiftedCulinaryDay produces are accepted.
            val day = intent.getStringExtra("report_date")?.takeIf { shiftedCulinaryDay(it, 0) == it } ?: return null
            val slot = reminderSlot(intent.getStringExtra("control_slot") ?: return null) ?: return null
            return CulinaryReminderNotice(organization, recipient, CulinaryReminderTarget(day, store, slot))
        }
    }
}
