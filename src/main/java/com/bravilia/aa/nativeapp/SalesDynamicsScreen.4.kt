package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Content shown inside the pull-to-refresh box of the sales dynamics page.
@Composable
private fun salesDynamicsPageContent(
    dynamics: SessionScreen.SalesDynamics,
    data: SalesDynamicsData,
    palette: DynamicsPalette,
    model: SessionViewModel,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    pullToRefreshBox: BoxScope
) {
    // Remembering the bound reference keeps the same callback across recompositions; a new one is
    // made only when the model changes.
    val storeChange = remember(model) { model::selectSalesDynamicsStore }
    // This lambda only opens the sheet; selecting a store closes it in salesDynamicsStoreChanged.
    val openSheet = remember(state) { { setSalesDynamicsSheet(state, true) } }
    val openFlag = remember(state1) { { setSalesDynamicsFlag(state1, true) } }
    val dynamicsFilter = remember(model) { model::applySalesDynamicsFilter }
    SalesDynamicsContent(dynamics, data, palette, storeChange, openSheet, openFlag, dynamicsFilter)
}

private fun salesDynamicsStoreChanged(model: SessionViewModel, s: String, state: MutableState<Boolean>) {
    setSalesDynamicsSheet(state, false)
    model.salesDynamicsStore = s
}
@Composable
private fun DynamicsIcon(
    glyph: Char,
    size: Int,
    label: String,
    color: Color,
    open: () -> Unit,
    enabled: Boolean = true
) {
    val modifier = Modifier.size(44.dp)
    // The label is the only spoken description of this icon-only button; false means descendants
    // are not merged.
    val modifier1 = modifier.semantics(false) { contentDescription = label }
    IconButton(onClick = open, modifier = modifier1, enabled = enabled) {
        // Disabled icons are drawn at 45% opacity; enabled ones keep the full color.
        ReportGlyph(glyph, color.copy(alpha = if (enabled) 1.0f else 0.45f), size)
    }
}

private fun salesDynamicsFlagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalesDynamicsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun salesDynamicsSheetValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalesDynamicsSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
