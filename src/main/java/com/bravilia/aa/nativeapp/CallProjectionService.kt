/*
 * Runs screen sharing as a foreground service that reports its outcome through a ResultReceiver
 * sent in the start intent. onStartCommand reads that receiver, moves the service to the
 * foreground with an ongoing low-importance notification, then sends 1 on success or 0 on failure.
 * The service never binds and returns START_NOT_STICKY, so each share needs a fresh start with a
 * new receiver.
 */
package com.bravilia.aa.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.ResultReceiver

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

/**
 * Foreground service for screen sharing. It reports through the [READY] receiver whether it could
 * start in the foreground: 1 on success, 0 on failure.
 */
class CallProjectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ready = intent?.let { IntentCompat.getParcelableExtra(it, READY, ResultReceiver::class.java) }
        // Without a receiver no one can learn the outcome, so this start stops without going to
        // the foreground.
        if (ready == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            // Media projection is set from API 29; microphone is added only from API 30 with
            // RECORD_AUDIO granted, so API 30 without that permission gives projection alone.
            val types = (if (Build.VERSION.SDK_INT >= 29) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            } else {
                0
            }) or (if (Build.VERSION.SDK_INT >= 30 && ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                0
            })
            ServiceCompat.startForeground(this, NOTIFICATION, notification(), types)
            ready.send(1, null)
        } catch (e: RuntimeException) {
            ready.send(0, null)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val label = getString(R.string.messenger_call_screen_sharing)
        // Channels exist from API 26; older versions build without one.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // Tapping the notification opens MainActivity, reusing it when it is already on top.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return builder
            .setContentTitle(label)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    open,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }

    companion object {
        private const val CHANNEL = "messenger_screen_share"
        private const val NOTIFICATION = 2104
        /**
         * Extra key under which callers pass the ResultReceiver.
         */
        const val READY = "projection_service_ready"
    }
}
