package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// A switch: a rounded track with a thumb that sits at the end when checked and at the start otherwise.
@Composable
fun MobileToggle(
    title: String,
    checked: Boolean,
    interactive: Boolean,
    dark: Boolean,
    active: Color,
    update: (Boolean) -> Unit
) {
    val standardGray = if (dark) Color(0xFF39393D) else Color(0xFFE5E5E5)
    val trackColor = if (checked) active else standardGray
    // This 59x39 box takes the taps and carries the switch semantics, adding 4dp of touch area
    // around the visible 51x31 track.
    Box(
        Modifier.size(width = 59.dp, height = 39.dp)
            .toggleable(
                value = checked,
                enabled = interactive,
                role = Role.Switch,
                onValueChange = update
            )
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center
    ) {
        // When not interactive only the track fades to 60% alpha; the thumb stays solid white.
        Box(
            Modifier
                .size(width = 51.dp, height = 31.dp)
                .clip(CircleShape)
                .background(trackColor.copy(alpha = if (interactive) 1f else .6f))
                .padding(1.5.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
        ) {
            // Thumb is 28dp because the 31dp track minus 1.5dp padding per side leaves exactly
            // 28dp; across the 48dp inner width it travels 20dp.
            Box(
                Modifier.size(28.dp)
                    .shadow(1.5.dp, CircleShape)
                    .background(Color.White, CircleShape)
            )
        }
    }
}
