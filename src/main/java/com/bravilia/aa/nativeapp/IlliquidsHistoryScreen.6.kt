/*
 * Shows a full-screen centered status message in the palette's ink color, plus a button below it
 * that calls the given retry callback when one is supplied.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centered message with an optional retry button.
@Composable
fun ReportHistoryMessage(
    message: String,
    palette: TaskPalette,
    retry: (() -> Unit)? = null,
) {
    // Fills the space its parent offers, inset 24 dp on every side, and centers its content inside
    // that area.
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The column stacks the button directly under the message.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message,
                color = palette.ink,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
                textAlign = TextAlign.Center,
            )
            // With the default null retry, only the message is shown.
            if (retry != null) {
                TextButton(onClick = retry) {
                    // The label shares the message's ink color and font but uses the heaviest
                    // weight.
                    Text(text = "RETRY", color = palette.ink, fontFamily = storefrontFont, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
