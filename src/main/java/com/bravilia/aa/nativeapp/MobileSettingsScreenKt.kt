package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one stepper row for a mobile setting: the current value, with decrease and increase
// icon buttons around it.
@Composable
private fun SettingsStepper(setting: MobileSetting, value: Double, colors: SettingsColors, update: (Any) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decrease runs first, and the value box is drawn just before the increase button, so the
        // row reads decrease, value, increase.
        for (direction in listOf(-1, 1)) {
            if (direction == 1) {
                Box(
                    modifier = Modifier.size(58.dp, 30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = settingNumber(setting, value),
                        color = colors.text,
                        fontFamily = storefrontFont,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            val increase = direction == 1
            val actionDescription = stringResource(
                if (increase) R.string.mobile_settings_increase else R.string.mobile_settings_decrease,
                setting.title,
            )
            // One step down or up from the current value, e.g. 2.0 with step 0.5 gives 1.5 or 2.5.
            val nextValue = value + (direction * setting.step)
            // Each button is disabled once the value reaches its bound, so increase is off at the
            // maximum and decrease is off at the minimum.
            val enabled = if (increase) value < setting.maximum else value > setting.minimum
            IconButton(
                onClick = { update(nextValue) },
                enabled = enabled,
                modifier = Modifier.size(30.dp).semantics {
                    contentDescription = actionDescription
                },
            ) {
                // A disabled button shows its glyph in the text colour at 30% alpha.
                ReportGlyph(
                    glyph = if (increase) 0xF48A.toChar() else 0xF463.toChar(),
                    color = if (enabled) colors.accent else colors.text.copy(alpha = 0.3f),
                    size = 22,
                )
            }
        }
    }
}
