/*
 * Renders the settings index as a search field above a lazy list. The typed query is kept in local
 * state and trimmed. An empty query shows the startup row and the category cards. A non-empty
 * query replaces the cards with a flat list of settings whose search text contains it, or with a
 * no-results notice. Matching runs over every row of SETTINGS_UI_SECTIONS through searchBlob, and
 * taps are passed out through onStartupClick or onCategoryClick.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings index: a startup row, the grouped category rows, an empty-results
// notice, and the flat list of matching settings.
@Composable
private fun SettingsIndex(
    settings: MobileSettingsUiState,
    colors: SettingsColors,
    itemTransform: (MobileSetting) -> MobileSetting,
    onSetSetting: (MobileSetting, MobileSettingValue) -> Unit,
    onPerformAction: (String) -> Unit,
    onStartupClick: () -> Unit,
    onCategoryClick: (MobileSettingsCategory) -> Unit,
) {
    // Holds the raw text as typed, so the field keeps leading and trailing spaces. It lives in
    // remember, so it resets if SettingsIndex leaves the composition.
    var query by remember { mutableStateOf("") }
    // All matching uses the trimmed form, so a query of only spaces counts as empty and brings the
    // category cards back; for example "  экран " is matched as "экран".
    val trimmedQuery = query.trim()
    val categories = MobileSettingsCategory.entries
    // Recomputed only when the trimmed query or the schema version changes, so typing an extra
    // trailing space reuses the previous result. With an empty query every blob contains the empty
    // string and this holds all settings, but the list below reads it only when the query is
    // non-empty.
    val matchingSettings = remember(trimmedQuery, settings.schemaVersion) {
        // Pairs each matching setting with the category of its section, keeping section order and
        // then row order. That category is what the row later shows as its subtitle and passes on
        // tap.
        SETTINGS_UI_SECTIONS
            .flatMap { section ->
                section.rows
                    .filter { setting -> setting.searchBlob().contains(trimmedQuery, ignoreCase = true) }
                    .map { setting -> section.category to setting }
            }
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.padding(top = 14.dp),
            placeholder = { Text("Поиск настроек", fontFamily = storefrontFont) },
            leadingIcon = { ReportGlyph('\uf002', colors.muted, 16) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedTextColor = colors.text,
                unfocusedTextColor = colors.text,
            ),
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize().background(colors.background),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 82.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Like the search of settings, this check ignores case. The query must be a substring
            // of the phrase: both "экран" and "Экран" show the row.
            if (trimmedQuery.isEmpty() || "стартовый экран".contains(trimmedQuery, ignoreCase = true)) {
                // The fixed key keeps this row apart from the category and setting keys, since
                // LazyColumn requires every key in one list to be distinct.
                item(key = "startup-screen") {
                    Row(
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.surface)
                            .clickable(role = Role.Button, onClick = onStartupClick)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ReportGlyph('\uf511', Color(0xFFF97316), 22)
                        Text(
                            "Стартовый экран",
                            modifier = Modifier.weight(1f),
                            color = colors.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                        )
                        ReportGlyph('\uf3d3', colors.muted, 14)
                    }
                }
            }

            if (trimmedQuery.isEmpty()) {
                // Categories are shown in cards of four, keyed by the first category of each card.
                for (categoryGroup in categories.chunked(4)) {
                    // With ten categories, chunked(4) gives cards of 4, 4 and 2 rows, keyed by the
                    // first, fifth and ninth category ids.
                    item(key = categoryGroup.first().id) {
                        Column(
                            modifier = Modifier
                                .padding(top = 14.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.surface),
                        ) {
                            categoryGroup.forEachIndexed { index, category ->
                                if (index > 0) {
                                    // Dividers go only between rows, so a card of n rows draws n −
                                    // 1 of them, each inset by 60 dp from the start.
                                    HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp, color = colors.border)
                                }
                                SettingsLink(
                                    category = category,
                                    title = category.title,
                                    subtitle = null,
                                    colors = colors,
                                    onClick = { onCategoryClick(category) },
                                )
                            }
                        }
                    }
                }
            } else if (matchingSettings.isEmpty()) {
                // Reached only when the query is non-empty and no setting matches. The startup row
                // above can still appear at the same time if the query is part of its phrase.
                item {
                    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.mobile_settings_no_results), color = colors.muted, fontFamily = storefrontFont)
                    }
                }
            } else {
                // Each pair is destructured into its category and setting, and the setting id is
                // the key. A tap opens the setting's category rather than the setting itself.
                items(matchingSettings, key = { it.second.id }) { (category, setting) ->
                    SettingsLink(
                        category = category,
                        title = setting.title,
                        subtitle = category.title,
                        colors = colors,
                        onClick = { onCategoryClick(category) },
                    )
                }
            }
        }
    }
}

/**
 * Builds the text the search matches against by joining every field with single spaces. A null
 * field adds an empty string but keeps its separator, so title "A" with no subtitle and label "B"
 * yields "A  B ..." with two spaces.
 */
private fun MobileSetting.searchBlob(): String =
    buildString {
        append(title).append(' ')
        append(subtitle.orEmpty()).append(' ')
        append(label.orEmpty()).append(' ')
        append(path.orEmpty()).append(' ')
        append(sourceLabel.orEmpty()).append(' ')
        // Each option adds its title, subtitle and raw value, so a query can find a setting by the
        // name or stored value of one of its options. Because all parts form one string, a query
        // containing a space can match across the end of one field and the start of the next.
        append(options.joinToString(" ") { "${it.title} ${it.subtitle.orEmpty()} ${it.value.value}" })
    }
