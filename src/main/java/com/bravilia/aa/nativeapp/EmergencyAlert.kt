/*
 * Surfaces incoming emergency broadcasts. vibrateForEmergency buzzes the device, and
 * EmergencyAlert shows the first broadcast of the inbox state as a dialog whose only action is
 * acknowledge(broadcast.id). While state.acknowledging is set, a spinner replaces the button, and
 * state.failed adds an error line.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A new emergency broadcast arrived: three long pulses. */
internal fun vibrateForEmergency(context: Context) {
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    // Waveform timings alternate off and on in milliseconds, starting with no delay; -1 plays the
    // pattern once without repeating.
    if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 300, 600, 300, 600), -1))
}

/**
 * The head broadcast of the session's emergency inbox, shown over every screen until it is
 * acknowledged; the next one follows.
 */
@Composable
fun EmergencyAlert(state: EmergencyInboxState, acknowledge: (Long) -> Unit) {
    val broadcast = state.broadcasts.firstOrNull() ?: return
    // The empty onDismissRequest keeps outside taps and back from closing the alert.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (state.acknowledging) {
                CircularProgressIndicator(strokeWidth = 2.dp)
            } else {
                TextButton(onClick = { acknowledge(broadcast.id) }) { Text("Прочитано", color = emergencyGreen) }
            }
        },
        title = { Text(broadcast.title, color = emergencyRed, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(broadcast.message, fontSize = 16.sp)
                // A blank sender adds no line.
                if (broadcast.sender.isNotBlank()) Text(broadcast.sender, fontSize = 13.sp)
                if (state.failed) Text("Не удалось отметить прочтение", color = emergencyRed, fontSize = 13.sp)
            }
        },
    )
}
