/*
 * Turns a push intent into a chat notice. It returns null unless the type is chat_message and a
 * non-blank conversation id is present.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent

data class ChatMessageNotice(
    val conversation: String,
    val organization: String?,
    val recipient: String? = null
) {
    companion object {
        fun read(intent: Intent): ChatMessageNotice? {
            if (intent.getStringExtra("type") != "chat_message") {
                return null
            }
            val conversation = intent.getStringExtra("conversation_id")?.takeIf { it.isNotBlank() }
                ?: return null
            val organization = intent.getStringExtra("org_code")
            // An org_code that is absent is allowed and gives a null organization, but one that is
            // present and blank rejects the whole notice.
            if (intent.hasExtra("org_code") &&
                (organization == null || organization.isBlank())
            ) {
                return null
            }
            val recipient = intent.getStringExtra("user_id")
            // The same rule applies to user_id: an absent value gives a null recipient, and a
            // blank one rejects the notice.
            if (intent.hasExtra("user_id") && (recipient == null || recipient.isBlank())) {
                return null
            }
            return ChatMessageNotice(conversation, organization, recipient)
        }
    }
}
