/*
 * Reads a conference invite from a push intent, rejecting other message types, rooms that fail
 * isChatCallRoom, and blank organization or recipient values. matches then treats a null
 * organization or recipient as a wildcard.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent

internal data class ConferenceInviteNotice(
    val room: String,
    val organization: String?,
    val recipient: String?,
) {
    fun matches(organization: String, userId: String): Boolean =
        (this.organization == null || this.organization == organization) && (recipient == null || recipient == userId)

    companion object {
        fun read(intent: Intent): ConferenceInviteNotice? {
            if (intent.getStringExtra("type") != "conference_invite") return null
            return parse(
                room = intent.getStringExtra("roomId"),
                organization = intent.getStringExtra("org_code"),
                recipient = intent.getStringExtra("user_id"),
            )
        }

        fun parse(room: String?, organization: String?, recipient: String?): ConferenceInviteNotice? {
            val roomId = room?.takeIf(::isChatCallRoom) ?: return null
            // Null values are allowed, but present values that are blank reject the whole notice.
            if (organization?.isBlank() == true || recipient?.isBlank() == true) return null
            return ConferenceInviteNotice(roomId, organization, recipient)
        }
    }
}
