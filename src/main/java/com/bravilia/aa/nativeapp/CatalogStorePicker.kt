/*
 * Shows a store filter bar for a catalog and a bottom sheet for choosing one store or all stores.
 * CatalogStorePicker draws the bar: the current store's label, an optional clear button and an
 * optional result count. Tapping the label opens CatalogStoreSheet, which lists an all-stores row,
 * one row per store and a separate cancel row, each built by CatalogStoreChoice. Every choice
 * reaches the caller through onSelected, with null meaning no store filter, and beforeAction runs
 * before the sheet opens and before a clear.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless about the filter itself: the caller owns the selected store code and must pass the new
 * value back after onSelected; only the sheet's open flag lives here.
 */
@Composable
fun CatalogStorePicker(
    stores: List<StoreSnapshot>,
    selected: String?,
    count: Int?,
    beforeAction: () -> Unit,
    onSelected: (String?) -> Unit
) {
    val palette = TaskPalette(artDarkTheme())
    val accent = Color(0xFF007AFF)
    val all = stringResource(R.string.illiquids_all_stores)
    val clearDescription = stringResource(R.string.archive_all_stores)
    // Label fallback chain: a matching store's title, else the raw code, else the all-stores text.
    // For example, a selected code "S9" absent from stores shows "S9", and a null selection shows
    // the all-stores text.
    val current = stores.firstOrNull { it.code == selected }?.title ?: selected ?: all
    // Saveable, so an open sheet stays open across configuration changes.
    var showSheet by rememberSaveable { mutableStateOf(false) }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The tinted background marks an active filter; with no selection it uses the palette's
        // card colour.
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected == null) palette.card else accent.copy(alpha = 0.10f))
                .clickable(enabled = stores.isNotEmpty(), role = Role.Button) {
                    beforeAction()
                    showSheet = true
                }
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            ReportGlyph('\uf8b5', accent, 16)
            Text(
                stringResource(R.string.catalog_store_filter_value, current),
                modifier = Modifier.weight(1f),
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            ReportGlyph('\uf5d5', accent, 12)
        }
        // The clear button appears only while a filter is set and resets it straight to null
        // without opening the sheet.
        if (selected != null) {
            Box(
                Modifier
                    .size(36.dp)
                    .semantics { contentDescription = clearDescription }
                    .clickable(role = Role.Button) { beforeAction(); onSelected(null) },
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph('\uf36e', accent, 18)
            }
        }
        // A null count hides the result text entirely, while zero is still shown.
        count?.let {
            Text(
                stringResource(R.string.catalog_result_count, it),
                modifier = Modifier.padding(start = 8.dp),
                color = palette.muted,
                fontSize = 12.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 16.sp
            )
        }
    }

    if (showSheet) {
        // Choosing closes the sheet before reporting the value; cancel, a scrim tap or a
        // swipe-down only closes it and leaves the selection unchanged.
        CatalogStoreSheet(
            stores = stores,
            all = all,
            palette = palette,
            blue = accent,
            close = { showSheet = false },
            choose = { showSheet = false; onSelected(it) }
        )
    }
}

/**
 * Sized from the window: the height cap subtracts the status bar, a top gap and the navigation
 * bar, and the content is capped to that height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CatalogStoreSheet(
    stores: List<StoreSnapshot>,
    all: String,
    palette: TaskPalette,
    blue: Color,
    close: () -> Unit,
    choose: (String?) -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val density = LocalDensity.current
    val window = LocalWindowInfo.current
    val rectHeight = window.containerSize.height
    val top = WindowInsets.statusBars.getTop(density)
    val bottom = WindowInsets.navigationBars.getBottom(density)
    val edge = with(density) { top.toDp() }
    // The top gap equals the status bar height in portrait (height greater than width) and 8dp
    // otherwise.
    val side = if (rectHeight > window.containerSize.width) edge else 8.dp
    // Tallest the sheet content may get: window height minus status bar, top gap and bottom inset.
    val maximum = (with(density) { rectHeight.toDp() } - edge - side - with(density) { bottom.toDp() }.coerceAtLeast(8.dp))
        .coerceAtLeast(0.dp)
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        scrimColor = Color(0x33000000),
        dragHandle = null,
        contentWindowInsets = { WindowInsets.navigationBars }
    ) {
        // The height cap applies to the whole stack, and the weighted inner column takes whatever
        // is left after the spacer and cancel row, so a long store list scrolls instead of pushing
        // cancel off screen.
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp).heightIn(max = maximum)) {
            Column(
                Modifier.weight(1f).fillMaxWidth().clip(shape)
                    .background(if (palette.dark) Color(0xFF292929) else Color(0xFFF5F5F5))
            ) {
                Text(
                    stringResource(R.string.catalog_store_filter_title),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.5.dp),
                    color = if (palette.dark) Color(0x96F1F1F1) else Color(0x851D1D1D),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )
                HorizontalDivider(thickness = 0.3.dp, color = if (palette.dark) Color(0xD57D7D7D) else Color(0xD4C9C9C9))
                LazyColumn(Modifier.weight(1f)) {
                    // Row keys must be unique across the list, so store codes must not repeat and
                    // must not equal "all"; a duplicate key makes the lazy list fail.
                    item(key = "all") { CatalogStoreChoice(all, blue) { choose(null) } }
                    // Each store row draws its divider above itself, so dividers fall between rows
                    // and none trails the last one.
                    items(stores, key = StoreSnapshot::code) { store ->
                        HorizontalDivider(thickness = 0.3.dp, color = if (palette.dark) Color(0xD57D7D7D) else Color(0xD4C9C9C9))
                        CatalogStoreChoice(store.title, blue) { choose(store.code) }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth().clip(shape)
                    .background(if (palette.dark) Color(0xFF2C2C2C) else Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                // Cancel calls close rather than choose, so onSelected is never invoked from here.
                CatalogStoreChoice(stringResource(R.string.cancel), blue, bold = true, action = close)
            }
        }
    }
}

/**
 * Draws one full-width tappable row with centred text and a minimum height; bold is used only for
 * the cancel row.
 */
@Composable
private fun CatalogStoreChoice(
    title: String,
    color: Color,
    bold: Boolean = false,
    action: () -> Unit
) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 57.17.dp)
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = color,
            fontSize = 21.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = 25.sp
        )
    }
}
