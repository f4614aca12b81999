/*
 * Renders a screen for choosing which destination opens after sign-in. It is drawn as a tree with
 * Home first, then collapsible groups taken from startupGroups, then Settings last.
 * MobileStartupPicker keeps only the destinations the available predicate accepts and matches the
 * saved storage key against them. Every tap goes through its local choose, which updates the
 * settings store and the saveable key together. StartupLeaf turns a destination into a
 * StartupTreeRow, and StartupTreeRow draws both group headers and leaves, telling them apart by
 * whether expanded is null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed grouping for the tree. Apart from Home and Settings, which are drawn separately, a
 * destination missing from every group here is never shown, even when available. Group titles also
 * serve as composition keys below, so each title must be unique.
 */
private val startupGroups = listOf(
    StartupGroup("Аналитика", '\uF5C6', listOf(
        MobileStartupDestination.Analytics,
        MobileStartupDestination.NoSales,
        MobileStartupDestination.ReportHistory,
        MobileStartupDestination.Clustering,
        MobileStartupDestination.Stock,
        MobileStartupDestination.SubgroupSearch
    )),
    StartupGroup("Сообщения и задачи", '\uF5A5', listOf(
        MobileStartupDestination.Notes,
        MobileStartupDestination.NotesAnalytics,
        MobileStartupDestination.Messenger,
        MobileStartupDestination.Tasks
    )),
    StartupGroup("Справочники", '\uF915', listOf(
        MobileStartupDestination.Search,
        MobileStartupDestination.Instruction,
        MobileStartupDestination.Archive
    )),
    StartupGroup("Администрирование", '\uF43D', listOf(
        MobileStartupDestination.Organizations,
        MobileStartupDestination.Users,
        MobileStartupDestination.Admin,
        MobileStartupDestination.RolePermissions,
        MobileStartupDestination.Emergency
    ))
)

@Composable
fun MobileStartupPicker(settings: MobileSettingsStore, accent: Color, available: (MobileStartupDestination) -> Boolean) {
    val palette = TaskPalette(artDarkTheme())
    // Keeps enum declaration order. Destinations the predicate rejects are never offered, and
    // choose ignores them.
    val choices = MobileStartupDestination.entries.filter(available)
    // Stores the key string, not the enum, so it survives configuration changes through
    // rememberSaveable. It is seeded once from the store and afterwards changes only through
    // choose.
    val selectedKey = rememberSaveable { mutableStateOf(settings.startupDestination().storageKey) }
    // A saved key that matches no current choice resolves to Home. For example, if Admin was saved
    // but available now rejects it, selected becomes Home while the key still holds Admin's
    // storage key.
    val selected = choices.firstOrNull { it.storageKey == selectedKey.value } ?: MobileStartupDestination.Home
    fun choose(option: MobileStartupDestination) {
        // Only destinations in choices reach the store.
        if (option !in choices) return
        settings.selectStartupDestination(option)
        // Changing the key recomposes the picker, so the highlight moves to the tapped row.
        selectedKey.value = option.storageKey
    }
    // Persist the fallback when the saved destination is no longer available
    LaunchedEffect(selected, selectedKey.value) {
        // The mismatch arises only from the Home fallback. Once choose rewrites the key, both
        // values agree, so the rerun of this effect does nothing.
        if (selected.storageKey != selectedKey.value) choose(selected)
    }
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp)
    ) {
        // One item holds the whole tree, so the rows scroll together but are not composed lazily
        // one by one.
        item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.card).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    "После входа приложение откроет выбранный раздел поверх главной.",
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(6.dp))
                // Home and Settings sit outside every group and are never indented.
                StartupLeaf(MobileStartupDestination.Home, selected, palette, accent, false, ::choose)
                startupGroups.forEach { group ->
                    key(group.title) {
                        // Keeps the order listed in startupGroups and drops screens that are not
                        // available.
                        val groupChoices = group.screens.filter { it in choices }
                        // A group with no available screens shows no header at all.
                        if (groupChoices.isNotEmpty()) {
                            // Each group's expansion state is saved under its key and starts
                            // collapsed, so the current selection can sit hidden inside a closed
                            // group.
                            var expanded by rememberSaveable { mutableStateOf(false) }
                            StartupTreeRow(
                                group.title,
                                group.glyph,
                                palette,
                                accent,
                                expanded = expanded,
                                onClick = { expanded = !expanded }
                            )
                            if (expanded) {
                                groupChoices.forEach { option ->
                                    StartupLeaf(option, selected, palette, accent, true, ::choose)
                                }
                            }
                        }
                    }
                }
                StartupLeaf(MobileStartupDestination.Settings, selected, palette, accent, false, ::choose)
            }
        }
    }
}

/**
 * Marks the row selected by comparing it with the current choice and leaves expanded null, which
 * makes StartupTreeRow draw it as a leaf.
 */
@Composable
private fun StartupLeaf(
    option: MobileStartupDestination,
    selected: MobileStartupDestination,
    palette: TaskPalette,
    accent: Color,
    indented: Boolean,
    onSelect: (MobileStartupDestination) -> Unit
) {
    StartupTreeRow(
        option.title,
        option.glyph,
        palette,
        accent,
        selected = option == selected,
        indented = indented,
        onClick = { onSelect(option) }
    )
}

/**
 * A non-null expanded value makes the row a group header with an expand glyph chosen by that
 * value. A null value makes it a leaf that can show selection.
 */
@Composable
private fun StartupTreeRow(
    title: String,
    glyph: Char,
    palette: TaskPalette,
    accent: Color,
    expanded: Boolean? = null,
    selected: Boolean = false,
    indented: Boolean = false,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(
                when {
                    // The selected tint is stronger on dark palettes, at alpha 0.18 against 0.10
                    // on light ones.
                    selected -> accent.copy(alpha = if (palette.dark) 0.18f else 0.10f)
                    palette.dark -> Color.White.copy(alpha = 0.05f)
                    else -> Color(0xFFF8F8FA)
                }
            )
            .then(if (selected) Modifier.border(1.dp, accent.copy(alpha = 0.45f), shape) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // Only leaves expose a selected semantic state; headers carry no selection state.
                if (expanded == null) {
                    this.selected = selected
                }
            }
            .padding(start = if (indented) 30.dp else 12.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (expanded != null) {
            ReportGlyph(if (expanded) '\uF5D5' else '\uF3D3', palette.muted, 14)
        } else {
            // Leaves reserve the same 14 dp as the header's expand glyph, so icons and titles line
            // up across rows.
            Spacer(Modifier.width(14.dp))
        }
        Spacer(Modifier.width(6.dp))
        // Header icons are drawn at size 20 and leaf icons at 18.
        ReportGlyph(glyph, if (selected) accent else palette.muted, if (expanded == null) 18 else 20)
        Spacer(Modifier.width(10.dp))
        // Headers use 15 sp Bold text. Leaves use 14 sp, Bold when selected and SemiBold
        // otherwise.
        Text(
            title,
            Modifier.weight(1f),
            color = palette.ink,
            fontSize = if (expanded == null) 14.sp else 15.sp,
            fontWeight = if (expanded == null && !selected) FontWeight.SemiBold else FontWeight.Bold,
            fontFamily = storefrontFont
        )
        // Only a selected leaf gets this trailing accent glyph, because group headers are always
        // called with the default selected value of false.
        if (selected) {
            ReportGlyph('\uF8C3', accent, 20)
        }
    }
}
