/*
 * Draws one day of the kitchen dish board: a header with a back button, a day pager, and for each
 * dish a card with per-checkpoint totals over all stores, which can be expanded into per-store
 * rows and their loaded history. Data comes in as the CulinaryDishOverview and the per-page state
 * handed to the slide content. Every change, such as stepping days, retrying, toggling a store's
 * history or opening editors, galleries and shipment dialogs, goes through SessionViewModel calls.
 * Only the card's expanded flag and the list position are held locally; a store's history arrives
 * through the histories map keyed by dish and store scope.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.math.BigDecimal
import java.util.Date
import kotlin.comparisons.compareValues

/**
 * Shows the overview for view.day and lets the user page back without a fixed limit and forward up
 * to one day past today.
 */
@Composable
internal fun CulinaryDishOverviewScreen(
    view: CulinaryDishOverview,
    session: Session,
    offline: Boolean,
    insets: PaddingValues,
    model: SessionViewModel
) {
    val colors = kitchenColors(artDarkTheme())
    val today = culinaryDay()
    // The latest reachable day is tomorrow; if shifting today yields null, today itself becomes
    // the limit.
    val maxDay = shiftedCulinaryDay(today, 1) ?: today
    val previousDay = shiftedCulinaryDay(view.day, -1)
    val nextCandidate = shiftedCulinaryDay(view.day, 1)
    // A forward neighbour is offered only when it doesn't pass maxDay, so the slide has no next
    // page once the shown day is tomorrow.
    val nextDay = if (nextCandidate != null && nextCandidate <= maxDay) nextCandidate else null
    Column(Modifier.fillMaxSize().background(colors.background).padding(insets)) {
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            val closeDescription = stringResource(R.string.back)
            Box(Modifier.align(Alignment.CenterStart).size(44.dp).semantics { contentDescription = closeDescription }.clickable(role = Role.Button, onClick = model::closeCulinary), contentAlignment = Alignment.Center) {
                ReportGlyph('\uf3cf', Color(if (colors.dark) 0xFF0A84FF else 0xFF007AFF), 29)
            }
            Text(stringResource(R.string.culinary_dish_overview), Modifier.align(Alignment.Center), color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
        }
        // The select callback moves only one step in either direction: any target that sorts
        // before the current day steps back by one, and any other target steps forward by one.
        CulinaryDaySlide(
            page = view,
            date = { it.day },
            previous = previousDay,
            next = nextDay,
            select = { target -> model.stepCulinaryDishOverview(if (target < view.day) -1 else 1) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) { state ->
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Enabled whenever a previous day can be computed; the step goes through the
                    // model rather than changing the page directly.
                    DishDayButton(R.string.culinary_previous_day, '\uf3cf', shiftedCulinaryDay(state.day, -1) != null, colors) { model.stepCulinaryDishOverview(-1) }
                    // Today's date uses the shipment colour and every other day the warning
                    // colour, so a day other than today stands out.
                    Text(dishBoardDate(state.day), color = if (state.day == today) colors.shipment else colors.warning, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
                    // Days compare as strings, so in yyyy-MM-dd form `state.day < maxDay` disables
                    // the button once tomorrow is shown.
                    DishDayButton(R.string.culinary_next_day, '\uf3d3', state.day < maxDay, colors) { model.stepCulinaryDishOverview(1) }
                }
                val board = state.board
                val failure = state.error
                // With no board yet, an error string resource turns the spinner into a retry
                // button; the board is rendered only once it is non-null.
                if (board == null) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (failure == null) CircularProgressIndicator(Modifier.size(20.dp), colors.accent, 2.dp)
                    else TextButton(onClick = model::retryCulinaryDishOverview) { Text(stringResource(failure), color = colors.accent) }
                } else {
                    // The list position is kept per board day
                    val listState = key(board.day) { rememberLazyListState() }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, contentPadding = PaddingValues(4.dp, 8.dp, 4.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Dish ids are the item keys, so they must be unique within a board, or
                        // LazyColumn rejects the duplicate key.
                        items(board.dishes, key = { it.id }) { dish ->
                            DishBoardCard(board, dish, state.histories, session, offline, colors, model)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The label is a string resource id used as the accessibility description; a disabled button also
 * loses its click and is drawn in the secondary colour.
 */
@Composable
private fun DishDayButton(label: Int, icon: Char, enabled: Boolean, colors: KitchenColors, tap: () -> Unit) {
    val name = stringResource(label)
    Box(Modifier.size(60.dp, 52.dp).semantics { contentDescription = name }.clickable(enabled, role = Role.Button, onClick = tap), contentAlignment = Alignment.Center) {
        ReportGlyph(icon, if (enabled) Color(0xFF4A90D9) else colors.secondary, 21)
    }
}

/**
 * One dish card: a tappable header toggles the store list, a row of summed checkpoint cells
 * follows, and when expanded each store gets its own checkpoint row plus optional history.
 */
@Composable
internal fun DishBoardCard(
    board: CulinaryDishBoard,
    dish: CulinaryDish,
    histories: Map<CulinaryDishScope, CulinaryDishStoreHistory>,
    session: Session,
    offline: Boolean,
    colors: KitchenColors,
    model: SessionViewModel
) {
    val access by session.culinaryAccess.collectAsStateWithLifecycle()
    // The expanded flag survives recreation and is keyed by board day and dish, so it resets when
    // either changes.
    var expanded by rememberSaveable(board.day, dish.id) { mutableStateOf(false) }
    val cardShape = RoundedCornerShape(22.dp)
    // Slots are ordered by the board's time override, or by the slot's default time when none is
    // set; "HH:mm" strings sort chronologically, so "08:30" comes before "12:00".
    val checkpoints = CulinarySlot.checkpoints.sortedWith { left, right -> compareValues(board.times[left] ?: left.time, board.times[right] ?: right.time) }
    // A fixed-width "yyyy-MM-dd HH:mm" stamp lets later string comparisons with "day time" act as
    // time comparisons; at 12:05 the same day's 12:00 slot counts as started.
    val now = culinaryDateFormat("yyyy-MM-dd HH:mm").format(Date())
    // Rows follow the board's store order; stores with no row for this dish are skipped, so totals
    // cover only stores that have data.
    val days = board.stores.mapNotNull { point -> board.rows[CulinaryDishScope(dish.id, point.code)] }
    Column(
        Modifier.fillMaxWidth()
            .then(if (colors.dark) Modifier else Modifier.dropShadow(cardShape, Shadow(radius = 18.dp, color = Color.Black.copy(alpha = .035f), offset = DpOffset(0.dp, 5.dp))))
            .background(colors.surface, cardShape).border(.7.dp, colors.border.copy(alpha = .42f), cardShape)
            .padding(start = 5.dp, top = 8.dp, end = 5.dp, bottom = 12.dp)
    ) {
        val dishAction = stringResource(if (expanded) R.string.culinary_dish_stores_collapse else R.string.culinary_dish_stores_expand)
        Row(Modifier.fillMaxWidth().heightIn(min = 38.dp).semantics { stateDescription = dishAction }.clickable(role = Role.Button) { expanded = !expanded }.padding(horizontal = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(dish.name, Modifier.weight(1f), color = colors.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Adjusted means are counted across all stores, and the marker appears only when at
            // least one exists.
            val meanCount = days.sumOf { it.adjustedMeans.size }
            if (meanCount > 0) CulinaryMeanRules(meanCount, colors.dark)
            Box(Modifier.size(30.dp).background(colors.accent.copy(alpha = .14f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                ReportGlyph((if (expanded) 62932 else 62933).toChar(), colors.accent, 18)
            }
        }
        // Totals per checkpoint over all stores of the dish
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // For each slot, this gathers the stores' stocks, means, shipment badges and preorder,
            // then hands them to one total cell.
            checkpoints.forEach { slot ->
                val stocks = days.mapNotNull { it.checkpoints[slot]?.stock }
                // Means are summed only for slots that require stock; knownTotal keeps null when
                // no store has a mean, which differs from a sum of zero.
                val mean = if (slot.stockRequired) knownTotal(days.mapNotNull { it.intervalMeans[slot] }) else null
                // Shipment badges are looked up per store in board order; stores without a badge
                // for this slot add nothing.
                val shipments = board.stores.mapNotNull { point -> board.shipmentBadges[CulinaryDishScope(dish.id, point.code)]?.get(slot) }
                // Only the Noon and Evening slots carry a preorder, which defaults to zero when
                // the board has no entry, so the badge still shows; other slots pass null and show
                // none.
                val preorder = if (slot == CulinarySlot.Noon || slot == CulinarySlot.Evening) board.preorders[dish.id to slot] ?: BigDecimal.ZERO else null
                // The same override-or-default time used for sorting also labels the cell and
                // decides whether the slot has started.
                val time = board.times[slot] ?: slot.time
                DishTotalCell(
                    Modifier.weight(1f),
                    time,
                    colors,
                    mean,
                    shipments,
                    now >= "${board.day} $time",
                    slot.stockRequired,
                    stocks,
                    preorder,
                    days.any { slot in it.adjustedMeans },
                    access.viewTrial,
                    { model.openCulinaryMeanEditor(dish.id) }.takeIf { session.profile.canAdjustCulinaryMeans }
                )
            }
        }
        // Stores are listed in board order even when they have no row for this dish.
        if (expanded) board.stores.forEach { point ->
            val scope = CulinaryDishScope(dish.id, point.code)
            val history = histories[scope]
            // A store without a row gets an empty day on the board's date, so its checkpoint tiles
            // still render.
            val day = board.rows[scope] ?: CulinaryHistoryDay(board.day, emptyMap(), emptyMap())
            // A null history means history isn't open for this store; any non-null entry, even one
            // still loading, counts as open.
            val historyAction = stringResource(if (history == null) R.string.culinary_dish_history_expand else R.string.culinary_dish_history_collapse)
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 36.dp)
                    .clickable(role = Role.Button) { model.toggleCulinaryDishStore(scope) }.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(point.title, Modifier.weight(1f), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
                if (day.adjustedMeans.isNotEmpty()) CulinaryMeanRules(day.adjustedMeans.size, colors.dark)
                Box(Modifier.size(24.dp).background(colors.accent.copy(alpha = .14f), RoundedCornerShape(8.dp)).semantics { contentDescription = historyAction }, contentAlignment = Alignment.Center) {
                    ReportGlyph((if (history == null) 62933 else 62932).toChar(), colors.accent, 14)
                }
            }
            // An empty map is passed rather than null, so the board's shipment badges stay the
            // only source here and the day's own badges aren't used.
            DishBoardCheckpoints(day, checkpoints, board.times, scope, session, offline, colors, model, board.shipmentBadges[scope] ?: emptyMap())
            if (history != null) {
                val error = history.error
                val historyDays = history.days
                // An error wins over loading; null days means loading, an empty list shows a
                // notice, and otherwise each day gets a date heading and tiles.
                when {
                    // Retry calls the same toggle with a second argument of true, unlike the plain
                    // tap on the store row.
                    error != null -> TextButton({ model.toggleCulinaryDishStore(scope, true) }) { Text(stringResource(error), color = colors.accent) }
                    historyDays == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(6.dp).size(18.dp), colors.accent, 2.dp)
                    historyDays.isEmpty() -> Text(stringResource(R.string.culinary_dish_history_empty), Modifier.padding(8.dp), color = colors.secondary)
                    else -> historyDays.forEach { historyDay ->
                        Text(dishBoardDate(historyDay.date), Modifier.padding(top = 8.dp), color = colors.warning, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
                        // No badge map is passed for history days, so each tile falls back to that
                        // day's own shipment badges.
                        DishBoardCheckpoints(historyDay, checkpoints, board.times, scope, session, offline, colors, model)
                    }
                }
            }
        }
    }
}

/**
 * Draws one row of checkpoint tiles for a single store and day; the badges argument overrides the
 * day's own badges when non-null.
 */
@Composable
private fun DishBoardCheckpoints(
    day: CulinaryHistoryDay,
    slots: List<CulinarySlot>,
    times: Map<CulinarySlot, String>,
    scope: CulinaryDishScope,
    session: Session,
    offline: Boolean,
    colors: KitchenColors,
    model: SessionViewModel,
    badges: Map<CulinarySlot, CulinaryShipmentBadgeData>? = null
) {
    // The same fixed-width stamp as in the card, compared against this row's own date rather than
    // the board day.
    val now = culinaryDateFormat("yyyy-MM-dd HH:mm").format(Date())
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        slots.forEach { slot ->
            val value = times[slot] ?: slot.time
            // The started flag is worked out per tile from the day's date and the slot time, so
            // history days in the past count as started at every slot.
            val control = CulinaryControl(slot, value, now >= "${day.date} $value", false)
            // A non-null badges map fully replaces day.shipmentBadges, even when the slot is
            // missing from it.
            val badge = (badges ?: day.shipmentBadges)[slot]
            CulinaryCheckpointTile(
                Modifier.weight(1f), control, null, null, day.shipments[slot], session, offline, colors.dark, colors.accent,
                colors.secondary, model, null,
                { model.openCulinaryDishGallery(scope, day.date, slot) },
                CulinaryHistoryTile(day.date, day.checkpoints[slot], day.intervalMeans[slot], slot in day.adjustedMeans),
                shipmentBadge = badge,
                onShipment = if (badge != null && badge.opensDialog()) {
                    { model.openCulinaryDishShipment(scope, slot, day.date) }
                } else null,
                onMean = { model.openCulinaryMeanEditor(scope.product, scope.store) }.takeIf { session.profile.canAdjustCulinaryMeans }
            )
        }
    }
}

/**
 * One summed cell: the slot time above a box holding a shipment-or-mean badge at the top, an
 * optional preorder in the centre and a stock summary at the bottom.
 */
@Composable
private fun DishTotalCell(
    modifier: Modifier, time: String, colors: KitchenColors, mean: BigDecimal?,
    shipments: List<CulinaryShipmentBadgeData>, started: Boolean, weighted: Boolean,
    stocks: List<BigDecimal>, preorder: BigDecimal?, meanAdjusted: Boolean, showTrial: Boolean, onMean: (() -> Unit)?
) {
    val accent = colors.accent
    val borderShape = RoundedCornerShape(10.dp)
    val borderWidth = if (weighted) 1.4.dp else 1.dp
    // Null when no badge carries a quantity, which lets the mean take the top badge.
    val shipment = knownTotal(shipments.mapNotNull { it.quantity })
    // Trial weight is built only when access allows it and at least one badge has trial data; its
    // quantity is the sum of the known trial quantities.
    val trial = if (showTrial && shipments.any { it.trial != null }) {
        CulinaryTrialWeightData(knownTotal(shipments.mapNotNull { it.trial?.quantity }))
    } else null
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(time, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, lineHeight = 14.sp)
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 3.dp)) {
            var tone = accent
            // The box height follows its width, so a 50 dp wide cell is 62 dp tall.
            Box(Modifier.fillMaxWidth().height(maxWidth * 1.24f).background(accent.copy(alpha = .10f), borderShape).border(borderWidth, accent.copy(alpha = .46f), borderShape)) {
                // On its own, trial weight takes the top slot only when there is neither a
                // shipment nor a mean.
                if (trial != null && shipment == null && mean == null) CulinaryTrialWeight(trial.quantity, colors.dark, Modifier.align(Alignment.TopCenter).padding(2.dp, 2.dp), true)
                // A preorder without trial still reserves the top badge, which then shows the dash
                // placeholder if shipment and mean are both null.
                if (shipment != null || mean != null || (preorder != null && trial == null)) {
                    val value = shipment ?: mean
                    val formatted = value?.let(::checkpointWeight) ?: "\u2014"
                    // tone is still the accent colour at this point; it is changed only below, for
                    // the stock badge. The first badge with a quantity decides between the locked
                    // and open shipment colours.
                    val badgeTone = if (shipment == null) tone else shipments.first { it.quantity != null }.let { if (it.lockedNow()) colors.shipmentLocked else colors.shipment }
                    // The short label, its tap action and the adjusted marker appear only when the
                    // badge shows a mean, not a shipment.
                    val short = if (shipment == null && mean != null) stringResource(R.string.culinary_mean_short) else null
                    val accessible = if (shipment != null) stringResource(R.string.culinary_history_shipment, formatted) else short?.let { "$it $formatted" } ?: formatted
                    val unit = if (shipment != null) "\u043a\u0433" else null
                    CulinaryWeightBadge(
                        Modifier.align(Alignment.TopCenter).padding(2.dp, 3.dp), formatted, unit, accessible, colors.dark, badgeTone, badgeTone,
                        short, if (short != null) onMean else null, if (trial == null) 22.dp else 19.dp, trial, short != null && meanAdjusted
                    )
                }
                // The preorder badge is centred and always shows a number, including zero.
                if (preorder != null) {
                    val formatted = checkpointWeight(preorder)
                    CulinaryWeightBadge(Modifier.align(Alignment.Center).padding(horizontal = 2.dp), formatted, "\u043a\u0433", stringResource(R.string.culinary_dish_preorder, formatted), colors.dark, colors.preorder, colors.preorder, stringResource(R.string.culinary_dish_preorder_short))
                }
                val bottom = Modifier.align(Alignment.BottomCenter).padding(2.dp, 3.dp)
                // Slots that require stock show the summed weight; other slots show how many
                // stores report zero.
                if (weighted) {
                    val quantity = knownTotal(stocks)
                    val formatted = quantity?.let(::checkpointWeight) ?: "\u2014"
                    // signum is used rather than equals, so a zero with any scale, such as 0.00,
                    // still counts as zero.
                    val zero = quantity != null && quantity.signum() == 0
                    // Zero stock turns the badge to the warning colour, and an unknown stock turns
                    // it red only once the slot has started.
                    if (zero) tone = colors.warning
                    else if (quantity == null) tone = if (started) Color(if (colors.dark) 0xFFFF827B else 0xFFBC2925) else colors.secondary
                    // A known, non-zero stock is written in green, while the label keeps the tone
                    // chosen above.
                    val valueTone = if (quantity == null) tone else Color(if (colors.dark) 0xFF90DEA7 else 0xFF176139)
                    val accessible = if (quantity != null) stringResource(R.string.culinary_quantity, formatted) else stringResource(R.string.culinary_stock_unknown)
                    CulinaryWeightBadge(bottom, formatted, if (zero) null else "\u043a\u0433", accessible, colors.dark, tone, valueTone)
                } else {
                    // Counts stores whose stock is exactly zero; stocks [0, 2.5, 0] give 2 in the
                    // warning colour, and no zeros give 0 in the secondary colour.
                    val zeros = stocks.count { it.signum() == 0 }
                    val zeroTone = if (zeros > 0) colors.warning else colors.secondary
                    CulinaryWeightBadge(bottom, zeros.toString(), null, stringResource(R.string.culinary_dish_zero_stores, zeros), colors.dark, zeroTone, zeroTone, stringResource(R.string.culinary_dish_zeros_short))
                }
            }
        }
    }
}

// Turns yyyy-MM-dd into dd.MM.yyyy
private fun dishBoardDate(day: String): String = day.split('-').asReversed().joinToString(".")

/**
 * Sums the list, returning null rather than zero for an empty list so callers can tell no data
 * from a real zero; [1.5, 2] gives 3.5.
 */
private fun knownTotal(values: List<BigDecimal>): BigDecimal? = values.reduceOrNull(BigDecimal::add)
