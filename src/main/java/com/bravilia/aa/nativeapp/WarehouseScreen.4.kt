/*
 * Builds private Compose pieces for the warehouse picking screen: a notice stack, a tinted banner,
 * a loading placeholder and a group chip label. WarehouseNotices reads the warehouse snapshot and
 * stacks, in order, a stale-mirror banner, a refresh spinner and a refresh-error banner, drawn
 * through Banner and ProgressSpinner. The colour constants tint those banners.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val pickingOrange = Color(0xFFEF861C)
private val pickingGreen = Color(0xFF4CD787)
private val pickingBlue = Color(0xFF007AFF)
private val pickingYellow = Color(0xFFFFD25E)
private val pickingRed = Color(0xFFFF705F)

@Composable
private fun ColumnScope.WarehouseNotices(warehouse: SessionScreen.Warehouse, palette: TaskPalette) {
    val snapshot = warehouse.snapshot
    // The banner shows only when settings exist and the server version is newer; the == true check
    // turns null settings into false, so a source version of 3 with a server version of 5 shows
    // it.
    if (snapshot.settings?.let { warehouse.serverVersion > it.sourceVersion } == true) Banner(
        stringResource(R.string.mirror_stale, snapshot.settings.sourceVersion, warehouse.serverVersion),
        pickingOrange, palette,
    )
    if (warehouse.refreshing) ProgressSpinner(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp), 26.dp)
    // Only whether loadError is non-null matters here; its value is never displayed.
    snapshot.loadError?.let { Banner(stringResource(R.string.error_refresh_warehouse), pickingRed, palette) }
}

@Composable
private fun Banner(message: String, tint: Color, palette: TaskPalette) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .background(tint.copy(alpha = 0.1f), RoundedCornerShape(12.dp)).padding(10.dp),
        color = palette.ink,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun PlaceholderWarehouse(palette: TaskPalette, modifier: Modifier = Modifier, offline: Boolean = false) {
    Column(modifier.fillMaxSize().padding(vertical = 12.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        ProgressSpinner(Modifier.padding(bottom = 10.dp), 42.dp)
        Text(
            stringResource(if (offline) R.string.picking_loading_cached else R.string.picking_loading),
            color = palette.ink,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

private fun groupsChip(groups: List<String>, palette: TaskPalette): String {
    if (groups.isEmpty()) return "ALL"
    // The label comes from polishGroupLabel, falling back to the raw group name with GROUP_PREFIX
    // removed and uppercased when that returns null.
    val first = Not.polishGroupLabel(groups[0]) ?: groups[0].removePrefix(Not.GROUP_PREFIX).uppercase()
    // Three groups give "3 · " followed by the first group's label.
    return if (groups.size == 1) first else "${groups.size} · $first"
}

private fun pickingInverseColor(): Color = Color(0xFF101114)
