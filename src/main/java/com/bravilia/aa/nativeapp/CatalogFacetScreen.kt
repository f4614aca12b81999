/*
 * Shows a full-screen dialog where the user picks a set of values for one catalog facet, with a
 * search field, apply and reset, bulk select and a checkbox list. The picked set is kept in local
 * state and reaches the caller only through apply; back and dialog dismissal both call back
 * without passing it on. The visible list is derived from options, the search query and the
 * current selection, and the bulk actions and rows all edit that one selection. CatalogFacetRow
 * draws each list entry, and CatalogFacetEmpty shows a separate alert for a facet that has no
 * options at all.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Accent shared by the back glyph, the count badge, selected rows and their check boxes, so
 * changing it recolours every selection cue at once.
 */
private val facetAccent = Color(0xFF6366F1)

@Composable
internal fun CatalogFacetScreen(
    facet: CatalogFacet,
    options: List<String>,
    initial: Set<String>,
    dark: Boolean,
    back: () -> Unit,
    apply: (Set<String>) -> Unit,
) {
    // Text shown in the search field and the query the list is filtered by.
    var searchText by remember(facet) { mutableStateOf("") }
    // Both are keyed on facet, so opening a different facet starts with an empty search; every
    // write in this screen sets searchText and query together.
    var query by remember(facet) { mutableStateOf("") }
    // Working copy of the selection, seeded from initial and reset whenever facet or initial
    // changes, which discards unapplied edits.
    var selected by remember(facet, initial) { mutableStateOf(initial) }
    // Each colour picks one of two fixed values by dark; ink is the full-screen background and
    // card the raised surface.
    val ink = if (dark) Color.Black else Color(0xFFF2F2F7)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val fieldFill = Color(if (dark) 0xFF2C2C2E else 0xFFF2F2F7)
    val textPrimary = if (dark) Color.White else Color(0xFF1C1C1E)
    val textMuted = if (dark) Color.White.copy(alpha = .7f) else Color(0xFF8E8E93)

    // Selected options first, then alphabetical.
    val filtered = remember(options, query, selected) {
        // Matching is a case-insensitive substring test, so an empty query keeps every option. In
        // the sort, false orders before true, so selected options come first. For options [beta,
        // Alpha, gamma] with gamma selected the result is gamma, Alpha, beta. Because selected is
        // a remember key, ticking a row moves it to the top at once.
        options
            .filter { it.contains(query, ignoreCase = true) }
            .sortedWith(compareBy<String> { it !in selected }.thenBy { it.lowercase() })
    }

    // Outside taps are ignored, so only system back or the back button closes it. Platform width
    // and window decoration are turned off so the dialog fills the screen, which is why the insets
    // are padded below.
    Dialog(
        onDismissRequest = back,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Background comes before the inset paddings so the colour runs under the system bars,
        // while imePadding keeps the list above the keyboard.
        Column(Modifier.fillMaxSize().background(ink).statusBarsPadding().navigationBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                val backShape = RoundedCornerShape(10.dp)
                val backLabel = stringResource(R.string.back)
                // Back button: it calls back directly, so any selection change not yet applied is
                // dropped.
                Box(
                    Modifier
                        .size(36.dp)
                        .dropShadow(backShape, Shadow(8.dp, Color.Black.copy(alpha = if (dark) .3f else .06f), offset = DpOffset(0.dp, 2.dp)))
                        .clip(backShape)
                        .background(card)
                        .semantics { contentDescription = backLabel }
                        .clickable(role = Role.Button, onClick = back),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf3cf', facetAccent, 18)
                }
                // Category and Manager use their own plural title strings; every other facet uses
                // facet.label as the string resource.
                Text(
                    stringResource(if (facet == CatalogFacet.Category) R.string.catalog_facets_categories else if (facet == CatalogFacet.Manager) R.string.catalog_facets_managers else facet.label),
                    Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                    letterSpacing = (-.3).sp,
                )
                // The badge counts the whole selection, including options hidden by the current
                // search, and is left out when nothing is selected.
                if (selected.isNotEmpty()) {
                    Text(
                        selected.size.toString(),
                        Modifier
                            .background(facetAccent.copy(alpha = if (dark) .20f else .12f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = facetAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Box(Modifier.padding(horizontal = 20.dp)) {
                // The change callback writes the typed text to both the field text and the filter
                // query.
                ReportHeaderSearch(
                    searchText,
                    stringResource(R.string.catalog_facets_search),
                    textPrimary,
                    textMuted,
                    fieldFill,
                    {
                        searchText = it
                        query = it
                    },
                )
            }

            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Apply passes the current working set to the caller; this screen does not close
                // itself afterwards.
                CatalogFacetAction(R.string.catalog_filter_apply, Modifier.weight(1f), textPrimary, fieldFill, textMuted, dark, null, true) { apply(selected) }
                // Reset clears the selection and the search locally but calls nothing, so the
                // caller sees the cleared set only after Apply.
                CatalogFacetAction(R.string.catalog_filter_reset, Modifier.weight(1f), textPrimary, fieldFill, textMuted, dark, null, false) {
                    selected = emptySet()
                    searchText = ""
                    query = ""
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only the options visible under the current search are added, and earlier picks
                // that are hidden stay selected. With query "a" showing Alpha and Gamma, and Beta
                // already picked, the set becomes Beta, Alpha, Gamma.
                CatalogFacetAction(R.string.catalog_facets_select_all, Modifier.weight(1f), textPrimary, fieldFill, textMuted, dark, '\uf3ff', false) { selected = selected + filtered }
                // Likewise removes only the visible options, leaving hidden picks in place.
                CatalogFacetAction(R.string.catalog_facets_deselect_all, Modifier.weight(1f), textPrimary, fieldFill, textMuted, dark, '\uf401', false) { selected = selected - filtered.toSet() }
            }
            Spacer(Modifier.height(14.dp))

            // Shown both when no option matches the query and when options is empty.
            if (filtered.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        ReportGlyph('\uf4a5', textMuted.copy(alpha = textMuted.alpha * .5f), 40)
                        Text(stringResource(R.string.mobile_settings_no_results), color = textMuted, fontSize = 15.sp, fontFamily = storefrontFont)
                    }
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by their text so each keeps its identity while the list
                    // reorders after a toggle.
                    items(filtered, key = { it }) { option ->
                        CatalogFacetRow(option, option in selected, dark, card, textPrimary, textMuted) { on ->
                            selected = if (on) selected + option else selected - option
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width button. A primary button gets a green gradient and coloured shadow with
 * white text, and the others use the flat field colour. Passing an icon switches to a smaller
 * radius, padding and font and puts the glyph before the label.
 */
@Composable
private fun CatalogFacetAction(label: Int, modifier: Modifier, ink: Color, field: Color, muted: Color, dark: Boolean, icon: Char? = null, primary: Boolean = false, action: () -> Unit) {
    val shape = RoundedCornerShape(if (icon == null) 12.dp else 10.dp)
    val gradientStart = Color(0xFF22C55E)
    val fill = if (primary) {
        Modifier
            .dropShadow(shape, Shadow(8.dp, gradientStart.copy(alpha = if (dark) .20f else .25f), offset = DpOffset(0.dp, 3.dp)))
            .background(
                Brush.linearGradient(
                    listOf(
                        gradientStart,
                        Color(0xFF16A34A),
                    ),
                ),
                shape,
            )
    } else {
        Modifier.background(field, shape)
    }
    // The fill is drawn before clip, and clickable comes after it so the press ripple stays inside
    // the rounded shape. Padding comes last so the whole padded area takes the tap.
    Row(
        modifier
            .then(fill)
            .clip(shape)
            .clickable(role = Role.Button, onClick = action)
            .padding(vertical = if (icon == null) 11.dp else 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) ReportGlyph(icon, muted, 15)
        Text(
            stringResource(label),
            color = if (primary) Color.White else ink,
            fontSize = if (icon != null) 13.sp else 14.sp,
            fontWeight = if (icon == null) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = storefrontFont,
            lineHeight = if (icon == null) 17.sp else 16.sp,
        )
    }
}

/**
 * Draws one option as a check row. toggleable with the Checkbox role reports the new state to
 * toggle, and the caller adds or removes the option; the row holds no state of its own.
 */
@Composable
internal fun CatalogFacetRow(option: String, selected: Boolean, dark: Boolean, card: Color, ink: Color, muted: Color, toggle: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    val selectedTint = facetAccent.copy(alpha = if (dark) .15f else .08f)
    // Selected rows get an accent tint and border and no shadow, while unselected rows sit on the
    // card colour with a soft shadow.
    val surface = if (selected) {
        Modifier
            .background(selectedTint, shape)
            .border(1.dp, facetAccent.copy(alpha = .3f), shape)
    } else {
        Modifier
            .dropShadow(shape, Shadow(6.dp, Color.Black.copy(alpha = if (dark) .2f else .04f), offset = DpOffset(0.dp, 2.dp)))
            .background(card, shape)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .then(surface)
            .clip(shape)
            .toggleable(selected, role = Role.Checkbox, onValueChange = toggle)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val checkShape = RoundedCornerShape(7.dp)
        // Check box: filled accent with a white tick when selected, otherwise a faint outline made
        // from the muted colour at 40% of its alpha.
        Box(
            Modifier
                .size(24.dp)
                .then(
                    if (selected) {
                        Modifier.background(facetAccent, checkShape)
                    } else {
                        Modifier.border(1.5.dp, muted.copy(alpha = muted.alpha * .4f), checkShape)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) ReportGlyph('\uf3fd', Color.White, 14)
        }
        Text(option, Modifier.weight(1f), color = if (selected) facetAccent else ink, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontFamily = storefrontFont, lineHeight = 18.sp)
    }
}

/**
 * Alert for a facet with no options to pick. The when has no else branch, so it must name every
 * CatalogFacet value, and adding one needs a new empty-message string here.
 */
@Composable
internal fun CatalogFacetEmpty(facet: CatalogFacet, dark: Boolean, dismiss: () -> Unit) {
    val facetName =
        when (facet) {
            CatalogFacet.Category -> R.string.catalog_facets_empty_categories
            CatalogFacet.Manager -> R.string.catalog_facets_empty_managers
            CatalogFacet.Subgroup1 -> R.string.catalog_facets_empty_subgroups1
            CatalogFacet.Subgroup2 -> R.string.catalog_facets_empty_subgroups2
            CatalogFacet.Status -> R.string.catalog_facets_empty_statuses
        }

    // The panel supplies the text and divider colours for the current theme to this content block.
    CulinaryAlertPanel(dark, dismiss) { textPrimary, dividerColor ->
        CulinaryAlertText(
            stringResource(R.string.catalog_filter_no_options),
            textPrimary,
            17,
            20,
            -0.4,
            Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 1.dp),
            FontWeight.SemiBold,
        )
        // The facet's own empty-message string is formatted into the shared detail text.
        val bodyText = stringResource(R.string.catalog_facets_empty_detail, stringResource(facetName))
        CulinaryAlertText(bodyText, textPrimary, 13, 16, -0.1, Modifier.padding(start = 20.dp, top = 1.dp, end = 20.dp, bottom = 20.dp))
        HorizontalDivider(thickness = .3.dp, color = dividerColor)
        // The single confirm action only calls dismiss, using the blue that matches the theme.
        CulinaryAlertAction(R.string.catalog_sort_confirm, Color(if (dark) 0xFF0A84FF else 0xFF007AFF), true, dismiss)
    }
}
