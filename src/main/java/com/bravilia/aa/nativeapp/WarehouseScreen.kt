/*
 * Renders the warehouse picking screen from a SessionViewModel, the current
 * SessionScreen.Warehouse state, the item list and a PickingSnapshot. WarehouseScreen first
 * narrows the items to the selected store, if there is one, and counts the collected ones. It then
 * stacks a header, a summary card and a sync notice, and, for a selected store, a search field and
 * an open/done tab control. Below them a pull-to-refresh area shows either store cards or the item
 * cards that match the active tab and query. Taps do not change state here: every action goes back
 * through a SessionViewModel call (close, refresh, query, tab, store selection, collect, conflict
 * resolution), and the screen shows what the next state passes in.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Warehouse screen content: header, summary and sync notice, then for a selected store the search
// field and the collected/pending segments, and below them the store list or the filtered item list.
@Composable
fun WarehouseScreen(
    model: SessionViewModel,
    warehouse: SessionScreen.Warehouse,
    items: List<PickingItem>,
    snapshot: PickingSnapshot,
    innerPadding: PaddingValues,
    palette: TaskPalette,
) {
    // A null store code means no store is chosen, so the screen shows the overview of all stores.
    val storeCode = warehouse.route.storeCode
    // With no store chosen, storeItems is the whole list; otherwise it keeps only the items whose
    // store equals the route's code.
    val storeItems = if (storeCode == null) items else items.filter { it.store == storeCode }
    // Collection state comes from snapshot.collected rather than from the item alone, so summary
    // and tab counts follow whatever that check decides.
    val collectedCount = storeItems.count { snapshot.collected(it) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (palette.dark) Color.Black else Color(0xFFF2F2F7))
            .padding(innerPadding),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back and home both close the warehouse; home passes true to closeWarehouse and back
            // uses its default argument. Refresh here and in the pull-to-refresh box below both
            // call refreshWarehouse.
            WarehouseHeader(warehouse.refreshing, palette, { model.closeWarehouse() }, { model.closeWarehouse(true) }, { model.refreshWarehouse() })
            // The title is null when no store is chosen, which makes the summary show its overview
            // text. Otherwise it is the matching store's title, or the raw code when
            // snapshot.stores has no entry with that code.
            WarehouseSummary(
                store = storeCode?.let { code -> snapshot.stores.firstOrNull { it.code == code }?.title ?: code },
                total = storeItems.size,
                done = collectedCount,
                palette = palette
            )
            // The notice's action is wired to resolveWarehouseConflicts, not to a plain refresh.
            WarehouseSyncNotice(warehouse, palette) { model.resolveWarehouseConflicts() }

            // Search and tabs only make sense inside one store, so the overview goes straight from
            // the notice to the store list.
            if (storeCode != null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ReportHeaderSearch(
                        query = warehouse.query,
                        label = stringResource(R.string.picking_query),
                        ink = palette.ink,
                        muted = palette.muted,
                        fill = warehouseControlFill(palette),
                        edit = { model.setWarehouseQuery(it) },
                    )
                }
                // Open count is total minus collected: for 10 store items with 4 collected, the
                // tabs read 6 open and 4 done. The tab value passed back is false for open and
                // true for done.
                WarehouseSegments(warehouse.collected, storeItems.size - collectedCount, collectedCount, palette) { next ->
                    model.setWarehouseTab(next)
                }
            }

            // weight(1f) gives the list all the height left under the header blocks, so it scrolls
            // inside that area instead of pushing the whole column.
            PullToRefreshBox(
                isRefreshing = warehouse.refreshing,
                onRefresh = { model.refreshWarehouse() },
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                if (storeCode == null) {
                    // An empty store list shows the no-stores message instead of an empty list.
                    if (snapshot.stores.isEmpty()) {
                        WarehouseEmpty(R.string.picking_no_stores, '\uf8b5', palette)
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Store codes are the lazy keys and must be unique within
                            // snapshot.stores, because LazyColumn rejects duplicate keys. The full
                            // items list is passed, and each row filters it for its own store.
                            items(snapshot.stores.size, key = { snapshot.stores[it].code }) { index ->
                                WarehouseStoreItem(snapshot.stores, items, palette, model, snapshot)(this, index)
                            }
                        }
                    }
                } else {
                    // An item stays only if its collected state matches the active tab and the
                    // query appears, ignoring case, in its name, article and barcode joined by
                    // spaces. A null barcode adds nothing. An empty query matches every item,
                    // because contains("") is true. For example, the query "ab1" matches an
                    // article "XAB12".
                    val filtered = storeItems.filter {
                        snapshot.collected(it) == warehouse.collected &&
                            "${it.name} ${it.article} ${it.barcode.orEmpty()}".contains(warehouse.query, ignoreCase = true)
                    }
                    // While a refresh runs, the empty message is held back, so only the pull
                    // indicator shows until the data arrives.
                    if (filtered.isEmpty() && !warehouse.refreshing) {
                        val hasQuery = warehouse.query.isNotEmpty()
                        // The message follows a fixed order. A non-empty query gives no results;
                        // else the done tab gives nothing done yet; else a store with no items
                        // gives the empty text; else every item is collected. For example: open
                        // tab, no query, 3 items all collected gives picking_all_done.
                        WarehouseEmpty(
                            label = if (hasQuery) R.string.picking_no_results else if (warehouse.collected) R.string.picking_no_done else if (storeItems.isEmpty()) R.string.picking_empty else R.string.picking_all_done,
                            icon = if (hasQuery) '\uf4a5' else '\uf5cb',
                            palette = palette,
                            hint = if (hasQuery) R.string.picking_search_empty_hint else R.string.picking_empty_hint
                        )
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Item ids are the lazy keys, so they must be unique within the
                            // filtered list.
                            items(filtered.size, key = { filtered[it].id }) { index ->
                                PickingItemRow(filtered, snapshot, model)(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared accent for the header title glyph, the refresh control, source tags and the conflict
 * action.
 */
private val pickingBlue = Color(0xFF007AFF)

// Top bar: back action on the left, title in the center, refresh and home actions on the right.
@Composable
private fun WarehouseHeader(
    refreshing: Boolean,
    palette: TaskPalette,
    back: () -> Unit,
    home: () -> Unit,
    refresh: () -> Unit,
) {
    // The back action gets the same fill color twice in its color list, with a light dark-tinted
    // last color argument.
    val backFill = if (palette.dark) Color(0xFF2C2C2E) else Color.White
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The outer Box centers its children by default, so only the back button and the action
        // row are aligned away from the middle; the title row stays centered.
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            HeaderAction(
                '\uf3d2',
                17,
                stringResource(R.string.back),
                palette.ink,
                listOf(backFill, backFill),
                Color.Black.copy(alpha = 0.09f),
                back,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uf61b', pickingBlue, 16)
            Text(
                text = stringResource(R.string.warehouse),
                color = palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val refreshLabel = stringResource(R.string.refresh_warehouse)
            // The refresh target keeps its 34dp size in both states, so swapping the glyph for the
            // spinner does not shift the layout. Clicks are disabled while refreshing, which stops
            // repeated refresh requests.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .semantics { contentDescription = refreshLabel }
                    .clickable(enabled = !refreshing, role = Role.Button, onClick = refresh),
                contentAlignment = Alignment.Center,
            ) {
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = pickingBlue,
                        strokeWidth = 2.dp,
                    )
                } else {
                    ReportGlyph('\uf49a', pickingBlue, 22)
                }
            }
            // The home action uses a two-color blue fill with white content, unlike the flat back
            // action.
            HeaderAction(
                '\uf6ca',
                17,
                stringResource(R.string.go_home),
                Color.White,
                listOf(Color(0xFF4B9EF3), Color(0xFF89B9E8)),
                pickingBlue.copy(alpha = 0.16f),
                home,
            )
        }
    }
}

/**
 * Orange marks open work and green marks done work, in the summary, the store cards and the
 * collect buttons.
 */
private val pickingOrange = Color(0xFFEF861C)
private val pickingGreen = Color(0xFF22B866)

// Card with the store title, open/done counts, completion percentage and a progress bar.
@Composable
private fun WarehouseSummary(store: String?, total: Int, done: Int, palette: TaskPalette) {
    // Remaining is taken from the passed totals and is not recounted.
    val remaining = total - done
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp)
            .background(
                Brush.horizontalGradient(
                    if (palette.dark) listOf(Color(0xFF34291F), Color(0xFF282825))
                    else listOf(Color(0xFFFFF1E2), Color(0xFFFFFBF5))
                ),
                RoundedCornerShape(22.dp)
            )
            .border(1.dp, pickingOrange.copy(alpha = 0.2f), RoundedCornerShape(22.dp))
            .padding(19.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .background(pickingOrange, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph('\uF61C', Color.White, 26)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    store ?: stringResource(R.string.picking_overview),
                    color = palette.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // The label is read here in the composable scope, because stringResource cannot be
                // called inside the semantics block.
                val selectStoreLabel = stringResource(R.string.select_store)
                Text(
                    stringResource(if (store == null) R.string.picking_select_store_hint else R.string.picking_store_hint),
                    modifier = Modifier.semantics {
                        // The extra accessibility description is set only in the overview, where
                        // the hint asks the user to select a store.
                        if (store == null) contentDescription = selectStoreLabel
                    },
                    color = palette.muted,
                    fontSize = 13.sp
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            WarehouseStat(remaining, R.string.picking_open_short, pickingOrange, palette)
            WarehouseStat(done, R.string.picking_done_short, pickingGreen, palette)
            // Percent and progress bar appear only when total is above zero, which avoids dividing
            // by zero for an empty store. Rounding is half-up on the exact ratio: 1 of 3 gives
            // 33%, 2 of 3 gives 67%, and only done equal to total turns the text green.
            if (total > 0) {
                val percent = (done * 100.0 / total).roundToInt()
                Text(
                    "$percent%",
                    color = if (done == total) pickingGreen else palette.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The inner bar takes done/total of the track width: 3 done of 4 fills 0.75 of it. When
        // nothing is done the fraction is 0, so the orange-tinted track shows alone.
        if (total > 0) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(pickingOrange.copy(alpha = 0.12f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(done.toFloat() / total)
                        .height(5.dp)
                        .background(pickingGreen)
                )
            }
        }
    }
}

/**
 * Shows a large count and a small label side by side, aligned on their text baselines so different
 * font sizes share one line.
 */
@Composable
private fun WarehouseStat(count: Int, labelRes: Int, tint: Color, palette: TaskPalette) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("$count", color = tint, fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.alignByBaseline())
        Text(stringResource(labelRes), color = palette.muted, fontSize = 13.sp, modifier = Modifier.alignByBaseline())
    }
}

@Composable
private fun WarehouseSyncNotice(
    warehouse: SessionScreen.Warehouse,
    palette: TaskPalette,
    refresh: () -> Unit,
) {
    // This reads the snapshot held in the warehouse state, not the snapshot passed to
    // WarehouseScreen.
    val snapshot = warehouse.snapshot
    val pending = snapshot.pending
    // notice returns a string resource id or null for the current snapshot; a non-null id takes
    // the place of the default sending message.
    val feedback = warehouse.feedback.notice(snapshot)
    // With no feedback and no pending operations the notice takes no space at all.
    if (feedback == null && pending.isEmpty()) return
    val message = if (feedback != null) stringResource(feedback)
        else stringResource(R.string.picking_sending, pending.size)
    // The pending count is given as the text's accessibility description only while operations are
    // pending.
    val badge = stringResource(R.string.picking_pending, pending.size)
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .background(pickingOrange.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uf8c6', pickingOrange, 19)
        Text(
            message,
            modifier = Modifier.weight(1f).semantics { if (pending.isNotEmpty()) contentDescription = badge },
            color = palette.ink,
            fontSize = 13.sp,
        )
        // The action appears only when at least one pending operation is marked as a conflict. It
        // shows the refresh label but is described to accessibility as resolving conflicts, and it
        // is disabled during a refresh.
        if (pending.values.any { operation -> operation.conflict }) {
            val resolve = stringResource(R.string.picking_resolve_conflicts)
            Text(
                stringResource(R.string.refresh_warehouse),
                modifier = Modifier.semantics { contentDescription = resolve }
                    .clickable(enabled = !warehouse.refreshing, role = Role.Button, onClick = refresh)
                    .padding(6.dp),
                color = pickingBlue,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * One fill is shared by the search field and the tab track, so both controls match in each theme.
 */
private fun warehouseControlFill(palette: TaskPalette): Color =
    Color(if (palette.dark) 0xFF2C2C2E else 0xFFE3E3E8)

@Composable
private fun WarehouseSegments(
  collected: Boolean,
  open: Int,
  done: Int,
  palette: TaskPalette,
  select: (Boolean) -> Unit,
) {
  val shape = RoundedCornerShape(8.dp)
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp)
        .background(warehouseControlFill(palette), shape)
        .padding(2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Two tabs in fixed order: false is the open tab and true is the done tab, and a tab is
    // selected when its value equals the current collected flag.
    listOf(
      false to stringResource(R.string.picking_open_count, open),
      true to stringResource(R.string.picking_done_count, done),
    ).forEach { (value, label) ->
      val selected = value == collected
      // Each tab takes half the width. selectable with Role.Tab marks the selected state for
      // accessibility, and clicking an already selected tab still calls select.
      Box(
        modifier =
          Modifier
            .weight(1f)
            .heightIn(min = 33.dp)
            .clip(shape)
            .background(
              when {
                // Unselected tabs stay transparent, so the track fill shows through and only the
                // selected tab is raised.
                !selected -> Color.Transparent
                palette.dark -> Color(0xFF636366)
                else -> Color.White
              },
            )
            .selectable(
              selected = selected,
              onClick = { select(value) },
              role = Role.Tab,
            )
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          label,
          color = palette.ink,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}

/**
 * The shadow comes before the clip in the chain, so it is drawn outside the rounded shape and not
 * cut off. Background and border then follow the same 20dp shape.
 */
internal fun warehouseCardSurface(palette: TaskPalette): Modifier {
    val shape = RoundedCornerShape(20.dp)
    return Modifier.dropShadow(
        shape = shape,
        shadow = Shadow(
            radius = 12.dp,
            color = Color.Black.copy(alpha = 0.035f),
            offset = DpOffset(0.dp, 4.dp),
        ),
    )
        .clip(shape)
        .background(if (palette.dark) Color(0xFF242426) else Color.White)
        .border(1.dp, palette.muted.copy(alpha = 0.10f), shape)
}

/**
 * The accent turns green only when nothing is open. The subtitle checks total first, because an
 * empty store also has zero open items and would otherwise read as complete.
 */
@Composable
internal fun WarehouseStoreCard(store: PickingStore, total: Int, open: Int, palette: TaskPalette, select: () -> Unit) {
    val color = if (open > 0) pickingOrange else pickingGreen
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(warehouseCardSurface(palette))
            .clickable(role = Role.Button, onClick = select)
            .padding(19.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportGlyph('\uf8b5', color, size = 25)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(store.title, color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(
                    when {
                        total == 0 -> R.string.picking_empty
                        open == 0 -> R.string.picking_store_complete
                        else -> R.string.picking_store_pending
                    }
                ),
                color = palette.muted, fontSize = 13.sp
            )
        }
        // The large number is the open count, not the total.
        Text(open.toString(), color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        ReportGlyph('\uf3d3', palette.muted, size = 16)
    }
}

/**
 * Fills the space it is given and centers a glyph, a message and an optional hint; the hint is
 * left out when null.
 */
@Composable
private fun WarehouseEmpty(@StringRes label: Int, icon: Char, palette: TaskPalette, @StringRes hint: Int? = null) =
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ReportGlyph(icon, pickingGreen, size = 45)
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(label), color = palette.ink, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        if (hint != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(hint), color = palette.muted, fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
    }

// One picking item: quantity, article, source, manager and the collect actions.
@Composable
private fun PickingCard(
    item: PickingItem,
    snapshot: PickingSnapshot,
    onCollect: (Boolean) -> Unit,
) {
    // The card builds its palette from artDarkTheme() itself, rather than taking one as a
    // parameter.
    val p = TaskPalette(artDarkTheme())
    val ink = p.ink
    val muted = p.muted
    // "yyyy-MM-ddTHH:mm..." is shown as "dd.MM · HH:mm"; shorter values are shown as they are
    val checkedAt = item.checkedAt.let {
        if (it.length >= 16) "${it.substring(8, 10)}.${it.substring(5, 7)} · ${it.substring(11, 16)}" else it
    }
    // A pending operation for this item wins over the item's own state. Its desired value is shown
    // as the current choice until the operation is gone.
    val pending = snapshot.pending[item.id]
    val collected = pending?.desired ?: item.collected
    // Both buttons are disabled when the snapshot does not allow collecting, or when this item's
    // pending operation is in conflict.
    val locked = !snapshot.canCollect || pending?.conflict == true
    Column(
        Modifier.fillMaxWidth()
            .then(warehouseCardSurface(p))
            .padding(17.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                item.name,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.7.sp,
            )
            Column(
                Modifier.background(pickingOrange.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${item.quantity}", color = pickingOrange, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.picking_pieces), color = pickingOrange, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(7.dp))
        // A null or empty barcode leaves only the article; otherwise article and barcode share one
        // formatted line.
        Text(
            if (item.barcode.isNullOrEmpty()) stringResource(R.string.picking_article_short, item.article)
            else stringResource(R.string.picking_article_barcode, item.article, item.barcode),
            color = muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the exact source "illiquids" gets its own tag; every other source value shows
            // the no-sales tag.
            Text(
                stringResource(if (item.source == "illiquids") R.string.picking_illiquids else R.string.picking_no_sales),
                modifier = Modifier.background(pickingBlue.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = pickingBlue,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(checkedAt, color = muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(5.dp))
        // A null manager still renders an empty line, which keeps the card height steady.
        Text(item.manager ?: "", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // ДОБАВИЛИ! / НЕ ДОБАВИЛИ
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A button is highlighted only when the shown state equals its value. If that state is
            // null, neither is highlighted. A tap sends its value even when it is already
            // selected.
            PickingAction(true, collected == true, !locked, Modifier.weight(1f)) { onCollect(true) }
            PickingAction(false, collected == false, !locked, Modifier.weight(1f)) { onCollect(false) }
        }
        // The footer appears for a pending operation or a recorded picker. The glyph, its color
        // and the text are chosen in order: conflict, then saved locally, then the picker's name.
        if (pending != null || item.pickedBy != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                ReportGlyph(
                    if (pending == null) '\uf3fe' else '\uf8c6',
                    if (pending == null) muted else pickingOrange,
                    13,
                )
                Text(
                    when {
                        pending?.conflict == true -> stringResource(R.string.picking_card_conflict)
                        pending != null -> stringResource(R.string.picking_saved_locally)
                        else -> item.pickedBy ?: ""
                    },
                    color = muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Green tone for the collected choice and orange for the not-collected choice. A selected button
 * is filled solid with white content; an unselected one gets a faint tint with toned content.
 */
@Composable
private fun PickingAction(
    value: Boolean,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    val tone = if (value) pickingGreen else pickingOrange
    val content = if (selected) Color.White else tone
    Box(
        modifier = modifier
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) tone else tone.copy(alpha = 0.09f))
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ReportGlyph(if (value) '\uF3FF' else '\uF405', content, 18)
            Text(
                text = stringResource(if (value) R.string.picking_done else R.string.picking_not_done),
                color = content,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Holds the filtered list, the snapshot and the model for the lazy rows, and builds one card for a
 * given index. The card's collect callback calls setCollected with the item's id.
 */
private class PickingItemRow(
    private val items: List<PickingItem>,
    private val snapshot: PickingSnapshot,
    private val model: SessionViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        PickingCard(
            item,
            snapshot,
            { model.setCollected(item.id, it) },
        )
    }
}

/**
 * Holds the stores, all items and the snapshot for the lazy store rows. For each index it filters
 * all items by that store's code, so each row costs one pass over the item list on each
 * composition.
 */
private class WarehouseStoreItem(
    private val items: List<PickingStore>,
    private val rows: List<PickingItem>,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
    private val snapshot: PickingSnapshot,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val store = items[i]
        val storeRows = rows.filter { it.store == store.code }
        WarehouseStoreCard(
            store = store,
            total = storeRows.size,
            open = storeRows.count { !snapshot.collected(it) },
            palette = palette,
            select = { model.selectWarehouseStore(store.code) },
        )
    }
}
