package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun SettingsOptions(setting: MobileSetting, value: Any?, colors: SettingsColors, update: (Any?) -> Unit) {
  var expanded by remember { mutableStateOf(false) }
  val options = setting.options
  Box(contentAlignment = Alignment.TopStart) {
    TextButton(onClick = { expanded = true }) {
      // A value matching no option id shows an empty label rather than failing.
      Text(options.firstOrNull { it.id == value }?.label.orEmpty(), color = colors.text, fontSize = 13.sp)
      ReportGlyph('\uf5d5', colors.muted, 12)
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
      options.forEach { item ->
        DropdownMenuItem(text = { Text(item.label) }, onClick = { expanded = false; update(item.id) })
      }
    }
  }
}

private fun settingNumber(setting: MobileSetting, value: Double): String {
  // Fractional values keep two decimals: 1.237 becomes 123.7, rounds to 124, then 1.24. Integer
  // settings use roundToInt instead.
  val formatted = if (setting.integer) value.roundToInt().toString() else stockQuantity(kotlin.math.round(value * 100) / 100)
  // An empty unit is dropped so no trailing space appears: "5 kg" with a unit, plain "5" without.
  return listOf(formatted, setting.unit).filter { it.isNotEmpty() }.joinToString(" ")
}

/**
 * A null or unrecognised info key shows a dash.
 */
private fun settingsInfo(info: String?, session: Session): String = when (info) {
  "version", "app_version" -> "5.10.36"
  "user" -> session.profile.fullName
  "org_code" -> session.profile.organization
  "api_url" -> "https://api.example"
  "platform" -> "Android"
  "app_build" -> "12311"
  else -> "—"
}
