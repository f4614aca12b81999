package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * If value matches no accent id, no swatch is selected and no tick is drawn.
 */
@Composable
private fun SettingsAccents(value: Any?, colors: SettingsColors, update: (Any?) -> Unit) {
    // A mobile-only accent is shown only when it is the current choice and has no Flutter theme counterpart.
    val selectedAccent = mobileAccents.firstOrNull { it.id == value && flutterThemeAccents.none { accent -> accent.id == value } }
    // Swatches are the Flutter theme accents plus at most one extra mobile accent, so an unlisted
    // current choice stays visible and selected.
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 12.dp).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        (flutterThemeAccents + listOfNotNull(selectedAccent)).forEach { accent ->
            val selected = accent.id == value
            // Dark mode uses the accent's darkColor for both fill and shadow.
            val color = Color(if (colors.dark) accent.darkColor else accent.color)
            // Modifier order matters: the shadow comes before clip so it is drawn outside the
            // circle, and clip comes before selectable so the touch ripple stays round.
            Box(
                Modifier
                    .size(30.dp)
                    .dropShadow(CircleShape, Shadow(6.dp, color.copy(alpha = 0.4f), offset = DpOffset(0.dp, 2.dp)))
                    .background(color, CircleShape)
                    .then(if (selected) Modifier.border(2.5.dp, colors.text, CircleShape) else Modifier)
                    .clip(CircleShape)
                    .semantics { contentDescription = accent.label }
                    .selectable(selected, role = Role.RadioButton) { update(accent.id) },
                contentAlignment = Alignment.Center,
            ) {
                if (selected) Canvas(Modifier.size(15.dp)) {
                    // Tick points are fractions of the 15dp canvas, so it scales with density; on
                    // 15dp the corner sits at 5.85dp across, 11.25dp down.
                    val path = listOf(
                        Offset(size.width * 0.16f, size.height * 0.52f),
                        Offset(size.width * 0.39f, size.height * 0.75f),
                        Offset(size.width * 0.84f, size.height * 0.28f),
                    )
                    drawLine(Color.White, path[0], path[1], 1.6.dp.toPx(), StrokeCap.Round)
                    drawLine(Color.White, path[1], path[2], 1.6.dp.toPx(), StrokeCap.Round)
                }
            }
        }
    }
}

@Composable
private fun SettingsToggle(title: String, enabled: Boolean, colors: SettingsColors, update: (Boolean) -> Unit) {
    MobileToggle(title, enabled, true, colors.dark, colors.accent, update)
}
