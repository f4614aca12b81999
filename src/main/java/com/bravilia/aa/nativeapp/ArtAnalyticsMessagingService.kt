/*
 * Receives Firebase pushes, forwarding new tokens to newPushTokens and turning messages into
 * notifications only when canShowPushNotifications allows. Conference invites are parsed from the
 * data payload and shown unless a foreground account is set and the invite does not match its
 * organization and user. Every other type needs a foreground account and a notification block.
 * Note, comment and task events are passed to postForegroundNotification. The rest are filtered by
 * appNoticeFields and pushDestination, checked against the account, and shown with a tap intent
 * carrying type, organization, recipient and the listed data keys.
 */
package com.bravilia.aa.nativeapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ArtAnalyticsMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // tryEmit does not suspend, so the token is handed off without blocking this callback.
        newPushTokens.tryEmit(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!canShowPushNotifications(this)) return

        val data = message.data
        when (val type = data["type"]) {
            "conference_invite" -> {
                val invite = ConferenceInviteNotice.parse(
                    room = data["roomId"],
                    organization = data["org_code"],
                    recipient = data["user_id"],
                ) ?: return
                // With no foreground account, the invite is shown without any account check.
                val foreground = foregroundPushAccount.get()
                if (foreground != null &&
                    !invite.matches(foreground.organization, foreground.userId)
                ) {
                    return
                }
                showConferencePushNotification(this, invite)
            }
            else -> {
                val foreground = foregroundPushAccount.get() ?: return
                val notification = message.notification ?: return
                if (type == "note_comment" || type == "note" || type in setOf("task", "task_status")) {
                    // The first id present wins, so a payload holding both comment_id and note_id
                    // uses the comment id.
                    val eventId = data["comment_id"] ?: data["note_id"] ?: data["task_id"]
                    // Without a message id, the key is built from sent time, type and event id,
                    // for example "1700:note:42".
                    val payloadKey = message.messageId
                        ?: "${message.sentTime}:$type:$eventId"
                    postForegroundNotification(
                        context = this,
                        payloadKey = payloadKey,
                        data = data,
                        organizationContext = foreground.organization,
                        sessionContext = foreground.userId,
                        title = notification.title,
                        body = notification.body,
                    )
                    return
                }
                if (notification.title.isNullOrBlank() && notification.body.isNullOrBlank()) return
                // A null result means the type is not a known notice, so nothing is shown.
                val dataKeys = appNoticeFields(type) ?: return
                val notice = pushDestination(
                    type = type,
                    organization = data["org_code"],
                    recipient = data["user_id"],
                ) ?: return
                if (!notice.matches(foreground.organization, foreground.userId)) return
                // This fallback key uses the title in place of an event id.
                val payloadKey = message.messageId
                    ?: "${message.sentTime}:$type:${notification.title.orEmpty()}"
                val intent = pushTap(this, payloadKey)
                    .putExtra("type", type)
                    .putExtra("org_code", notice.organization)
                notice.recipient?.let { intent.putExtra("user_id", it) }
                // Only keys listed by appNoticeFields are copied, and only when they are present
                // in the data.
                dataKeys.forEach { key -> data[key]?.let { intent.putExtra(key, it) } }
                showPushNotification(
                    context = this,
                    payloadKey = payloadKey,
                    openIntent = intent,
                    title = notification.title,
                    body = notification.body,
                )
            }
        }
    }
}
