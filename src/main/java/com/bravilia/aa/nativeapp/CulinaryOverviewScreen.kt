/*
 * Draws one day of the culinary overview in Compose and turns taps into calls on SessionViewModel.
 * CulinaryDayPage takes a screen state paired with a search query. It lays out a date strip, the
 * preorder and dish-overview buttons, an optional banner, and a pull-to-refresh list. That list
 * shows either the stores or the chosen store's dishes. Callbacks are small function classes,
 * remembered per model, dish or store, so recomposition reuses the same instances. Dates travel as
 * yyyy-MM-dd strings: the strip shows them reversed, and the platform date picker reads and
 * returns them.
 */
package com.bravilia.aa.nativeapp

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Banner row with a message and a 44 dp refresh target. The target carries its own content
 * description because the glyph inside it has none.
 */
@Composable
private fun CulinaryQueueBanner(message: String, dark: Boolean, accent: Color, refreshing: Boolean, refresh: () -> Unit) {
    // One orange serves both the leading glyph and the 9% alpha background, so the two always
    // match.
    val orange = Color(0xFFEC762F)
    val refreshLabel = stringResource(R.string.refresh_warehouse)
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
            .background(orange.copy(alpha = 0.09f), RoundedCornerShape(17.dp)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uF8C6', orange, 21)
        Text(
            message,
            Modifier.weight(1f),
            style = TextStyle(
                color = if (dark) Color(0xFFE0E2E8) else Color(0xFF191C20),
                fontSize = 14.sp,
                letterSpacing = 0.25.sp,
                lineHeight = 20.sp,
                lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
            ),
        )
        // Taps are ignored while refreshing, so a second refresh cannot start from the banner
        // while one is running.
        Box(Modifier.size(44.dp).semantics { contentDescription = refreshLabel }.clickable(enabled = !refreshing, role = Role.Button, onClick = refresh), contentAlignment = Alignment.Center) {
            ReportGlyph('\uF49A', accent, 21)
        }
    }
}

// Steps the colour towards the target until its luminance reaches the limit.
fun culinaryTint(base: Color, towards: Color, limit: Float): Color {
    // Works on a copy of base; if base is already past the limit, it is returned unchanged.
    var color = base
    // White as the target means brightening until luminance reaches the limit; any other target
    // means darkening until luminance drops to it. Each pass moves 12% of the remaining distance
    // towards the target, so the loop ends only if the target itself lies past the limit.
    while (if (towards == Color.White) color.luminance() < limit else color.luminance() > limit) {
        color = lerp(color, towards, 0.12f)
    }
    return color
}

/**
 * Single-line search field whose query is owned by the caller. Every edit and the clear button go
 * through change. The field takes focus as soon as it is composed.
 */
@Composable
internal fun CulinarySearchField(query: String, change: (String) -> Unit, stores: Boolean, ink: Color, dark: Boolean, accent: Color) {
    // Remembered so the same requester survives recomposition; the LaunchedEffect below is keyed
    // on it.
    val focusRequester = remember { FocusRequester() }
    val placeholder = stringResource(if (stores) R.string.store else R.string.product_query)
    // Long ARGB literals with alpha 0x99, so hint text and icons are about 60% opaque in both
    // themes.
    val hintColor = Color(if (dark) 0x99EBEBF5 else 0x993C3C43)
    val rowBackground = Color(if (dark) 0x3D767680 else 0x1E767680)
    BasicTextField(
        value = query,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .focusRequester(focusRequester).semantics { contentDescription = placeholder },
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 17.sp),
        cursorBrush = SolidColor(accent),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.fillMaxWidth().background(rowBackground, MaterialTheme.shapes.extraLarge).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = hintColor,
                    modifier = Modifier.padding(end = 10.dp).size(20.dp),
                )
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder sits in the same Box as the inner field, so it overlays the
                    // spot where typed text appears and vanishes with the first character.
                    if (query.isEmpty()) Text(
                        text = placeholder,
                        color = hintColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    innerTextField()
                }
                // The clear button exists only while there is text, so an empty field shows the
                // placeholder alone.
                if (query.isNotEmpty()) {
                    // Clearing sends the empty string through change instead of touching local
                    // state, because the caller holds the query.
                    IconButton(onClick = { change("") }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            tint = hintColor,
                        )
                    }
                }
            }
        },
    )
    // Keyed on the remembered requester, so focus is asked for once when the field enters
    // composition, not on every keystroke. By then the focusRequester modifier is attached.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
}

// Draws the search field's row: a leading glyph, the placeholder while the
// query is empty, the inner text field, and a clear button shown while the
// query is not empty.
@Composable
private fun CulinarySearchFieldContent(
    backgroundColor: Color,
    contentColor: Color,
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    field: @Composable () -> Unit,
) {
    // The minimum height of 36 dp keeps the rounded row from collapsing when the text is small.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(backgroundColor, RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uf4a5', contentColor, 20)
        // The placeholder and the field share one Box aligned TopStart, so the hint lines up with
        // where typed text starts.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (query.isEmpty()) {
                Text(placeholder, color = contentColor, fontSize = 17.sp)
            }
            field()
        }
        if (query.isNotEmpty()) {
            // The label is read only while the clear button is shown.
            val clearLabel = stringResource(R.string.culinary_clear_search)
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .semantics { contentDescription = clearLabel }
                    .clickable(role = Role.Button) { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uf36e', contentColor, 18)
            }
        }
    }
}

// CulinaryDateStrip: a row with previous and next day buttons and the date label.
@Composable
private fun CulinaryDateStrip(
    day: String,
    today: String,
    earliest: String,
    latest: String,
    previous: String?,
    following: String?,
    busy: Boolean,
    accent: Color,
    dark: Boolean,
    pick: (String) -> Unit,
) {
    val context = LocalContext.current
    // Reverses the yyyy-MM-dd parts and joins them with dots, so the label reads dd.MM.yyyy.
    val month = day.split('-').asReversed().joinToString(".")
    // Today is drawn in the accent colour; any other day uses a theme-dependent amber or brown.
    val dayColor = if (day == today) accent else Color(if (dark) 0xFFFFBB5C else 0xFF9C4B0B)
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .widthIn(max = 310.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val previousLabel = stringResource(R.string.culinary_previous_day)
        // The previous-day target is disabled when previous is null, and its glyph drops to 40%
        // alpha to show that.
        Box(
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = previousLabel }
                .clickable(enabled = previous != null, role = Role.Button) {
                    // The let guards against a null that could otherwise reach pick.
                    previous?.let(pick)
                },
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(
                symbol = '\uF3D2',
                color = accent.copy(alpha = if (previous != null) 1f else 0.4f),
                size = 24,
            )
        }
        // With weight and fill = false, the label takes only the width it needs, up to the space
        // left between the two 44 dp buttons.
        Row(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .clip(shape = RoundedCornerShape(size = 10.dp))
                .background(color = dayColor.copy(alpha = 0.09f))
                .clickable(enabled = !busy, role = Role.Button) {
                    // The picker gets the current day and the earliest and latest bounds, and it
                    // reports a pick through the same pick callback as the arrows. It cannot be
                    // opened while busy.
                    showCulinaryDatePicker(
                        selectedDate = day,
                        context = context,
                        onDateSelected = pick,
                        minDate = earliest,
                        maxDate = latest,
                    )
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph(symbol = '\uF5B0', color = dayColor, size = 16)
            // Step-based auto-size shrinks the label from 24 sp down to 10 sp in 0.25 sp steps
            // until it fits on one line.
            BasicText(
                text = month,
                maxLines = 1,
                style = TextStyle(
                    color = dayColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    lineHeight = 27.sp,
                ),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = 24.sp,
                    stepSize = 0.25.sp,
                ),
            )
        }
        val nextLabel = stringResource(R.string.culinary_next_day)
        Box(
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = nextLabel }
                .clickable(enabled = following != null, role = Role.Button) {
                    following?.let(pick)
                },
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(
                symbol = '\uF3D3',
                color = accent.copy(alpha = if (following != null) 1f else 0.4f),
                size = 24,
            )
        }
    }
}

// Opens a date picker preset to the given yyyy-MM-dd date and limited to the given range.
private fun showCulinaryDatePicker(
    selectedDate: String,
    context: Context,
    onDateSelected: (String) -> Unit,
    minDate: String,
    maxDate: String
) {
    // Expects exactly the three numeric parts of yyyy-MM-dd; toInt throws on anything else.
    val (year, month, day) = selectedDate.split('-').map { it.toInt() }
    // The string month is 1-based while DatePickerDialog counts from 0, hence month - 1 here and
    // pickedMonth + 1 in the callback. For example, picking March gives pickedMonth 2, which is
    // written as 03. Locale.ROOT keeps the digits ASCII so the result round-trips through split.
    val dialog = DatePickerDialog(
        context,
        { _, pickedYear, pickedMonth, pickedDay ->
            onDateSelected(String.format(Locale.ROOT, "%04d-%02d-%02d", pickedYear, pickedMonth + 1, pickedDay))
        },
        year,
        month - 1,
        day
    )
    // Parses each bound as midnight in the default time zone. DateFormat.parse throws
    // ParseException for text it cannot read, and the let only skips a bound when the result is
    // null.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    format.parse(minDate)?.let { dialog.datePicker.minDate = it.time }
    format.parse(maxDate)?.let { dialog.datePicker.maxDate = it.time }
    // The listener fires only when the user confirms; cancelling leaves the day unchanged.
    dialog.show()
}

// Formats a weight without trailing zeros, using a comma as decimal separator.
fun culinaryWeight(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Opens the editor for this dish at the slot the card passes in.
 */
private class OpenCulinaryEditorAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : (CulinarySlot) -> Unit {
    // The slot comes from the card at tap time, while the dish stays fixed from construction.
    override fun invoke(slot: CulinarySlot) {
        model.openCulinaryEditor(dish.id, slot)
    }
}

/**
 * Captures the whole screen so the gallery opens for that screen's day. The remember keyed on
 * screen makes a new screen state produce a new action.
 */
private class OpenCulinaryGalleryAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish,
    private val dayScreen: SessionScreen.Culinary
) : (CulinarySlot) -> Unit {
    override fun invoke(slot: CulinarySlot) {
        model.openCulinaryGallery(dish.id, dayScreen.day, slot)
    }
}

// Yields the action that opens a slot's shipment, or null while refreshing or when nothing can be changed.
private class ShipmentActionFactory(
    private val dayScreen: SessionScreen.Culinary,
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : (CulinarySlot, CulinaryShipmentBadgeData) -> (() -> Unit)? {
    /**
     * Returns null whenever a refresh is running. Otherwise it builds an action if the model
     * allows a change, the badge has an editor, or the badge's preorder is positive. For example,
     * with no refresh, canChange false, a null editor and a zero preorder, the result is null.
     */
    override fun invoke(slot: CulinarySlot, badge: CulinaryShipmentBadgeData): (() -> Unit)? {
        return if (
            !dayScreen.refreshing &&
            (
                model.canChangeCulinaryShipment(dayScreen, slot, badge) ||
                    badge.editor != null ||
                    badge.preorder.signum() > 0
                )
        ) {
            // A new action per call, bound to the slot being asked about.
            OpenCulinaryShipmentAction(model, dish, slot)
        } else {
            null
        }
    }
}

/**
 * Unlike the slot-taking actions, this one fixes its slot at construction, as
 * ShipmentActionFactory does.
 */
private class OpenCulinaryShipmentAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish,
    private val slot: CulinarySlot
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryShipment(dish.id, slot)
    }
}

/**
 * Opens the day photos for this dish; no slot is involved.
 */
private class OpenCulinaryDayPhotosAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryDayPhotos(dish.id)
    }
}

/**
 * Opens the history of this dish.
 */
private class OpenCulinaryHistoryAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryHistory(dish.id)
    }
}

/**
 * Chooses a store by its code, which moves the page from the store list to that store's dishes.
 */
private class SelectCulinaryStoreAction(
    private val model: SessionViewModel,
    private val store: CulinaryStore
) : () -> Unit {
    override fun invoke() {
        model.selectCulinaryStore(store.code)
    }
}

/**
 * Opens the preorders; it depends only on the model.
 */
private class OpenCulinaryPreordersAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryPreorders()
    }
}

// One day of the overview inside the day slide: the date strip, the entries to the preorders and
// the dishes across stores, the queue banner, then the stores (no store chosen) or the chosen
// store's dishes with their control points, filtered by the search query.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CulinaryDayPage(
    slide: Pair<SessionScreen.Culinary, String>,
    now: Date,
    earliest: String,
    latest: String,
    title: String,
    dark: Boolean,
    accent: Color,
    model: SessionViewModel,
    today: String,
    ink: Color,
    access: CulinaryAccess,
) {
    // The pair ties the screen state to the query typed for it.
    val (screen, query) = slide
    val snapshot = screen.snapshot
    // Controls are recomputed only when the snapshot or now changes; a missing snapshot gives an
    // empty list.
    val controls = remember(snapshot, now) { snapshot?.controls(now).orEmpty() }
    // Muted grey used for the empty-state texts below.
    val muted = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    Column(Modifier.fillMaxSize()) {
        // The neighbour days are plain string comparisons against the bounds, which order
        // correctly only for zero-padded yyyy-MM-dd. When the day equals earliest, the shifted day
        // is smaller, so previous becomes null and the back arrow is disabled. Both neighbours are
        // null while refreshing.
        CulinaryDateStrip(
            screen.day,
            today,
            earliest,
            latest,
            shiftedCulinaryDay(screen.day, -1)?.takeIf { !screen.refreshing && it >= earliest },
            shiftedCulinaryDay(screen.day, 1)?.takeIf { !screen.refreshing && it <= latest },
            screen.refreshing,
            accent,
            dark,
            model::setCulinaryDay,
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            // Preorders are always offered, even while refreshing.
            TextButton(onClick = remember(model) { OpenCulinaryPreordersAction(model) }) {
                Text(stringResource(R.string.culinary_preorders), color = accent)
            }
            // The dish overview appears only with viewDishes access and is disabled during a
            // refresh.
            if (access.viewDishes) {
                TextButton(onClick = model::openCulinaryDishOverview, enabled = !screen.refreshing) {
                    Text(stringResource(R.string.culinary_dish_overview), color = accent)
                }
            }
        }
        // A screen message takes priority over a queue error; the pending count shows otherwise.
        val message = screen.message ?: screen.queue.error
        // The banner carries the refresh action, so a failed or queued state can be retried from
        // here.
        if (message != null) {
            CulinaryQueueBanner(stringResource(message), dark, accent, screen.refreshing, model::refreshCulinary)
        } else if (screen.queue.count > 0) {
            // With no message, the banner appears only while some items wait in the queue; a count
            // of 0 shows nothing.
            CulinaryQueueBanner(
                stringResource(R.string.culinary_pending_count, screen.queue.count),
                dark,
                accent,
                screen.refreshing,
                model::refreshCulinary,
            )
        }
        // The list and the overlays below share this box, so they can be centred over the list.
        PullToRefreshBox(
            isRefreshing = screen.refreshing,
            onRefresh = model::refreshCulinary,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Matches the query, ignoring case, against name, id and barcode joined by spaces; a
            // missing barcode adds nothing. An empty query keeps every dish. The result is also
            // used for the empty-state text below.
            val dishes = snapshot?.dishes.orEmpty()
                .filter { "${it.name} ${it.id} ${it.barcode ?: ""}".contains(query, ignoreCase = true) }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no store chosen, the page lists stores; tapping one selects it through
                // SelectCulinaryStoreAction.
                if (snapshot != null && screen.store == null) {
                    if (snapshot.stores.isEmpty()) {
                        // The unavailable note is emitted as its own item before the (empty) store
                        // items.
                        item { Text(stringResource(R.string.culinary_stores_unavailable), Modifier.padding(20.dp), color = muted) }
                    }
                    // Stores are filtered by title and code. Codes must be unique, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        items = snapshot.stores.filter { "${it.title} ${it.code}".contains(query, ignoreCase = true) },
                        key = { it.code },
                    ) { store ->
                        CulinarySummary(store.title, listOf(store), controls, dark, onOpen = remember(model, store) { SelectCulinaryStoreAction(model, store) })
                    }
                } else if (snapshot != null) {
                    // The heading summary holds only the chosen store, and it is not affected by
                    // the query.
                    item { CulinarySummary(title, snapshot.stores.filter { it.code == screen.store }, controls, dark) }
                    // Checks and drafts are grouped once per composition; a dish with neither gets
                    // empty lists.
                    val checksByDish = snapshot.checks.groupBy { it.product }
                    val draftsByDish = screen.drafts.groupBy { it.product }
                    // Only today's day is editable, when the snapshot allows it and no refresh runs.
                    val editable = snapshot.canEdit && screen.day == today && !screen.refreshing
                    // Taken from the session profile, so the mean editor is offered independently
                    // of the day or a refresh.
                    val canMean = screen.home.session.profile.canAdjustCulinaryMeans
                    // Dish ids must be unique, as they are the item keys.
                    items(items = dishes, key = { it.id }) { dish ->
                        CulinaryDishCard(
                            dish,
                            checksByDish[dish.id].orEmpty(),
                            draftsByDish[dish.id].orEmpty(),
                            controls,
                            screen.home.session,
                            screen.offline,
                            dark,
                            accent,
                            model,
                            onEdit = if (editable) remember(model, dish) { OpenCulinaryEditorAction(model, dish) } else null,
                            onPhoto = remember(model, dish, screen) { OpenCulinaryGalleryAction(model, dish, screen) },
                            onHistory = if (screen.refreshing) null else remember(model, dish) { OpenCulinaryHistoryAction(model, dish) },
                            onDayPhotos = remember(model, dish) { OpenCulinaryDayPhotosAction(model, dish) },
                            shipmentAction = remember(screen, model, dish) { ShipmentActionFactory(screen, model, dish) },
                            onManageDishes = if (access.manageSettings && !screen.refreshing) model::openCulinaryAssortment else null,
                            onMean = if (canMean) { { model.openCulinaryMeanEditor(dish.id) } } else null,
                        )
                    }
                }
            }
            // The spinner shows only before any snapshot exists. Later refreshes rely on the
            // pull-to-refresh indicator.
            if (snapshot == null && (screen.loading || screen.refreshing)) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            }
            // Shown when a store is chosen and nothing passes the filter, including when the query
            // matches no dish.
            if (screen.store != null && snapshot != null && dishes.isEmpty()) {
                Text(stringResource(R.string.culinary_no_dishes), Modifier.align(Alignment.Center), color = muted, fontSize = 18.sp)
            }
        }
    }
}
