/*
 * Posts and cancels the incoming call notification. Each notification is tagged with its room id
 * and uses id 1, so a room shows at most one and dismissIncomingCallNotification removes it by
 * room alone.
 */
package com.bravilia.aa.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

private const val INCOMING_CALLS = "messenger_incoming_calls"

/**
 * The invite shown while the app is in the background. Tapping it opens MainActivity with the
 * conference_invite extras that ConferenceInviteNotice reads.
 */
internal fun showIncomingCallNotification(context: Context, invite: ChatCallEvent) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    val label = context.getString(R.string.messenger_call_incoming)
    // Notification channels exist from API 26 on. The channel is created on every call; for a
    // channel that already exists, the system keeps the settings the user may have changed.
    val builder = if (Build.VERSION.SDK_INT >= 26) {
        manager.createNotificationChannel(NotificationChannel(INCOMING_CALLS, label, NotificationManager.IMPORTANCE_HIGH))
        Notification.Builder(context, INCOMING_CALLS)
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
    }
    // SINGLE_TOP lets a running MainActivity receive the tap through onNewIntent instead of
    // starting a new instance.
    val open = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("type", "conference_invite")
        .putExtra("roomId", invite.room)
    // The PendingIntent request code is the room's hashCode, so each room gets its own intent, and
    // UPDATE_CURRENT refreshes the extras for a repeated room.
    val notification = builder
        .setContentTitle(label)
        .setContentText(invite.member?.name ?: invite.topic ?: context.getString(R.string.messenger_call_title))
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, invite.room.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .build()
    // Any exception thrown by notify is dropped, so posting never fails the caller.
    runCatching { manager.notify(invite.room, 1, notification) }
}

/**
 * Uses the same tag and id as the notify above.
 */
internal fun dismissIncomingCallNotification(context: Context, room: String) {
    context.getSystemService(NotificationManager::class.java)?.cancel(room, 1)
}
