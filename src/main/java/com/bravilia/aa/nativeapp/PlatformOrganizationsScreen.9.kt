package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared accent passed to every boolean toggle on this screen.
 */
private val platformOrganizationActive = Color(0xFF34C759)

@Composable
internal fun PlatformOrganizationSettingCard(
    field: PlatformSettingField,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    changed: (String) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The type match is exact and case-sensitive; any type other than "bool", including
        // unknown ones, falls through to the input branch.
        if (field.type == "bool") {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Weight pushes the toggle to the row's end, however short the label is.
                Text(
                    field.label,
                    color = palette.ink,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f)
                )
                // Boolean settings are stored as "1"/"0"; "true" is also accepted when reading
                MobileToggle(
                    field.label,
                    value == "1" || value.equals("true", ignoreCase = true),
                    enabled,
                    palette.dark,
                    platformOrganizationActive,
                    { checked -> changed(if (checked) "1" else "0") }
                )
            }
        } else {
            Text(
                field.label,
                color = palette.muted,
                fontSize = 13.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only "color" fields get a swatch of the current value, shown to the left of the
                // input.
                if (field.type == "color") PlatformOrganizationColorSwatch(value, palette)
                // Weight makes the input take whatever width the optional swatch leaves, so text
                // and color fields line up on the right.
                PlatformOrganizationSettingInput(
                    field,
                    value,
                    palette,
                    enabled,
                    Modifier.weight(1f),
                    changed
                )
            }
        }
    }
}
