/*
 * Lets the user edit catalog filters in a bottom sheet on a local draft and commit them only when
 * Apply is tapped. CatalogFiltersSheet keeps three state holders: the draft filters, the text of
 * each range's bounds, and the facet being chosen. The row content objects read and write those
 * same holders. Picking a facet opens a chooser over the sheet that loads options for the current
 * draft and merges the selection back into the draft. lockedFacets and rangeText convert between
 * the committed filters and what the draft starts from or resets to.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * The catalog's filters sheet: a range row for each range field the user may see (the stock row
 * with its in-stock switch), then a field per facet that opens the facet chooser with the options
 * [options] reads for the current draft. Apply hands the draft to [apply] and closes; a range
 * whose bounds do not parse keeps the sheet open. A [lockedSubgroup] is shown read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatalogFiltersSheet(
    filters: CatalogFilters,
    metrics: Set<CatalogStoreField>,
    key: Any?,
    options: suspend (CatalogFilters, CatalogFacet) -> List<String>,
    apply: (CatalogFilters) -> Unit,
    close: () -> Unit,
    lockedSubgroup: String? = null,
) {
    val dark = artDarkTheme()
    val colors = remember(dark) { CatalogFilterColors(dark) }
    // Keyed on key and filters, so new committed filters or a new key discard unsaved edits and
    // restart the draft.
    val draft = remember(key, filters) { mutableStateOf(filters) }
    // Bounds are held as text so a half-typed value survives recomposition. For example, a minimum
    // of 5.0 and a null maximum start as "5" and "".
    val bounds = remember(key, filters) {
        mutableStateOf(filters.ranges.mapValues { (_, range) -> CatalogRangeDraft(rangeText(range.minimum), rangeText(range.maximum)) })
    }
    // Keyed only on key, so an open chooser stays open when filters change.
    val choosing = remember(key) { mutableStateOf<CatalogFacet?>(null) }
    // Only range fields whose permission is in metrics get a row. With an empty metrics set, only
    // the facet rows remain.
    val rangeFields = CatalogRangeField.entries.filter { it.permission in metrics }
    val facets = CatalogFacet.entries
    // The remembered row contents receive these same MutableState holders, so their edits land in
    // this sheet's draft and bounds.
    val rangeRow = remember(rangeFields, colors, bounds, draft) { CatalogFilterItemContent(rangeFields, bounds, colors, draft) }
    val facetRow = remember(lockedSubgroup, colors, draft, choosing) { CatalogFacetItemContent(facets, lockedSubgroup, draft, colors, choosing) }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.panel,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(
                stringResource(R.string.catalog_filters),
                Modifier.padding(bottom = 16.dp),
                color = colors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(rangeFields.size) { index -> rangeRow.invoke(this, index) }
                items(facets.size) { index -> facetRow.invoke(this, index) }
                item(content = ComposableSingletonsCatalogFiltersSheet.catalogFiltersSpacer)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), Arrangement.spacedBy(10.dp)) {
                SheetButton(stringResource(R.string.catalog_filter_reset), colors.field, colors.ink, Modifier.weight(1f)) {
                    // Reset keeps the search term and, only when a subgroup is locked, the
                    // Subgroup2 selection. Every other facet and every range is cleared.
                    draft.value = CatalogFilters(term = filters.term, facets = lockedFacets(filters, lockedSubgroup))
                    // With an empty bounds map, Apply produces no ranges at all.
                    bounds.value = emptyMap()
                }
                SheetButton(stringResource(R.string.catalog_filter_apply), Color(0xFF22C55E), Color.White, Modifier.weight(1f)) {
                    // Each bound pair is parsed for its field, and a null result marks a pair that
                    // did not parse.
                    val ranges = bounds.value.mapValues { (field, bound) -> bound.parse(field) }
                    // A single null ignores the tap. Nothing is applied and the sheet stays open,
                    // so the user can correct the text.
                    if (ranges.values.all { it != null }) {
                        // Only ranges reporting active are kept, so inactive pairs are dropped
                        // from the applied filters. apply runs before close.
                        apply(draft.value.copy(ranges = ranges.mapValues { it.value!! }.filterValues { it.active }))
                        close()
                    }
                }
            }
        }
    }
    // The chooser is composed outside the sheet whenever a facet is set. Resetting choosing to
    // null removes it.
    choosing.value?.let { facet ->
        val current = draft.value
        // The value starts as null, which shows the spinner, and reloads when the facet changes.
        // Options are read against the draft captured here, so they can depend on the other facets
        // already picked. Leaving composition cancels a pending load.
        val loaded by produceState<List<String>?>(null, facet) { value = options(current, facet) }
        val list = loaded
        when {
            list == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // An empty option list shows the empty state, whose dismissal only closes the chooser.
            list.isEmpty() -> CatalogFacetEmpty(facet, dark) { choosing.value = null }
            else -> CatalogFacetScreen(facet, list, current.facets[facet].orEmpty(), dark, { choosing.value = null }) { selected ->
                draft.value = draft.value.copy(facets = draft.value.facets + (facet to selected))
                // The draft update above replaces that facet's whole selection, because map +
                // overwrites the key. Nothing reaches apply until Apply is tapped.
                choosing.value = null
            }
        }
    }
}

/**
 * For example, filters holding Subgroup2 and another facet reset to just the Subgroup2 entry when
 * a subgroup is locked, and to no facets when it is not.
 */
private fun lockedFacets(filters: CatalogFilters, lockedSubgroup: String?): Map<CatalogFacet, Set<String>> =
    if (lockedSubgroup == null) emptyMap() else filters.facets.filterKeys { it == CatalogFacet.Subgroup2 }

/**
 * Writes a bound with no exponent or trailing zeros: 1500.0 becomes "1500", 0.50 becomes "0.5",
 * and null becomes "".
 */
private fun rangeText(value: Double?): String = value?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() } ?: ""

@Composable
private fun SheetButton(text: String, fill: Color, ink: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(fill).clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
    }
}
