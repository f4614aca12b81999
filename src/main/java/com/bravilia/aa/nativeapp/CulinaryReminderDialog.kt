/*
 * Shows a reminder as an alert-style dialog body: a heading and a message naming the reminder's
 * store and time, a divider, then two equal-width buttons side by side. CulinaryAlertPanel wraps
 * everything, receives the `later` callback, and hands the `ink` and `divider` colours to the
 * content lambda. The left button calls `later` and the right button calls `fill`.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CulinaryReminderDialog(reminder: CulinaryReminder, later: () -> Unit, fill: () -> Unit) {
    val darkChrome = artDarkTheme()
    // Both button labels share this colour, and the current theme decides which of the two values
    // is used.
    val action = Color(if (darkChrome) 4278879487 else 4278221567)

    // The panel gets `later` as well, so the same callback is reachable from the panel and from
    // the left button.
    CulinaryAlertPanel(darkChrome, later) { ink, divider ->
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CulinaryAlertText(
                stringResource(R.string.culinary_reminder_title),
                ink,
                17,
                22,
                -0.5,
                weight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
            // The store and time are passed in that order to fill the string resource's format
            // arguments.
            CulinaryAlertText(stringResource(R.string.culinary_reminder_message, reminder.target.store, reminder.time), ink, 13, 18, -0.2, modifier = Modifier.padding(top = 2.dp))
        }
        HorizontalDivider(thickness = 0.3.dp, color = divider)
        // IntrinsicSize.Min gives the row a bounded height, so the separator's fillMaxHeight
        // matches the taller button instead of having no height to fill.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            // weight(1f) on both boxes splits the row width evenly, and heightIn keeps each button
            // at least 45dp tall.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 45.dp)
                    .clickable(role = Role.Button, onClick = later)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { CulinaryAlertText(stringResource(R.string.culinary_reminder_later), action, 17, 22, 0.0) }
            Box(Modifier.width(0.3.dp).fillMaxHeight().background(divider))
            // This button differs from the left one only in its callback and its SemiBold label.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 45.dp)
                    .clickable(role = Role.Button, onClick = fill)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { CulinaryAlertText(stringResource(R.string.culinary_reminder_fill), action, 17, 22, 0.0, weight = FontWeight.SemiBold) }
        }
    }
}
