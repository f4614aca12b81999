package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Renders one section of the settings list: an optional title, a card of setting rows
 * separated by dividers, and an optional footer.
 */
private class SectionContent(private val items: List<MobileSettingsSection>, private val colors: SettingsColors, private val prefs: Map<String, Any?>, private val session: Session, private val screen: SessionScreen.Settings, private val settings: MobileSettingsStore, private val model: SessionViewModel, private val confirm: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val section = items[index]
        Column(modifier = Modifier) {
            // Locale.ROOT keeps the uppercased title the same on every device locale, for example
            // Turkish.
            section.title?.let { title ->
                Text(text = title.uppercase(Locale.ROOT), color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont, lineHeight = 14.sp, modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 16.dp, bottom = 6.dp))
            }
            Column(modifier = Modifier
                .fillMaxWidth()
                .clip(shape = RoundedCornerShape(12.dp))
                .background(colors.surface)) {
                // Read once per section, so every row in the card sees the same flag.
                val cacheCleanupInProgress = screen.clearingCache
                val sectionItems = section.items
                for ((i, setting) in sectionItems.withIndex()) {
                    // Media cache actions run at once; other actions wait for confirmation.
                    val requestRowAction: (String) -> Unit = remember(model, confirm) {
                        { commandId: String ->
                            if (mediaCacheActions.contains(commandId)) {
                                model.clearMediaCachesFromSettings()
                            } else {
                                // Storing the id asks for confirmation; a later request replaces
                                // any pending id.
                                confirm.value = commandId
                            }
                        }
                    }
                    // Dividers go only between rows, so a one-row card has none.
                    if (i > 0) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.border)
                    }
                    val setting2 = setting
                    // Null when the preferences map has no entry for this setting id.
                    val value = prefs[setting.id]
                    val session2 = session
                    val colors2 = colors
                    // Keyed on the setting, so each row's callback writes under its own id.
                    val onChange: (Any) -> Unit = remember(settings, setting) {
                        { value2: Any ->
                            settings.update(setting.id, value2)
                        }
                    }
                    SettingsRow(setting = setting2, value = value, session = session2, colors = colors2, cacheCleanupInProgress = cacheCleanupInProgress, onChange = onChange, onAction = requestRowAction)
                }
            }
            // A null footer adds nothing below the card.
            section.footer?.let { footer ->
                Text(text = footer, color = colors.muted, fontSize = 12.sp, fontFamily = storefrontFont, modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 6.dp))
            }
        }
    }
}
