/*
 * Loads a store's map asset off the main thread and joins each interactive map element with its
 * directory entry, a recency bucket, a day.month label and any lock owner, producing one cell per
 * element id. The cells feed a pannable, zoomable canvas, a row of filter and heat controls, and a
 * search that flashes the first matching element. Pan and zoom live in saveable scale and origin
 * fields, where a scale of 0 means "fit the whole map". Sheets, menus and dialogs are driven by
 * nullable element ids or flags in state: setting one opens the overlay and nulling it closes it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.eachCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Tint for the loading spinner while the map asset is still being read.
 */
private val mapActionBlue = Color(0xFF007AFF)

/**
 * lockedBy maps a storefront id to its lock owner; the model supplies the map report, task and
 * directory actions, and the close and leave callbacks.
 */
@Composable
fun StorefrontMapScreen(
    screen: SessionScreen.Storefronts,
    store: StorefrontStore,
    lockedBy: Map<String, String>,
    colors: StorefrontColors,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val context = LocalContext.current
    val assets = context.assets
    val asset = storefrontMapAsset(store)
    // Starts as null and reloads whenever the asset changes, so null means "still loading". A
    // loaded value whose document is null means the map is missing (see the else branch below).
    val content by produceState<StorefrontMapContent?>(null, asset) {
        value = withContext(Dispatchers.IO) { loadStorefrontMapContent(asset, assets) }
    }
    val map = content?.document
    // Rebuilt only when the entry list changes, so every recomposition reuses the same index.
    val directory = remember(screen.entries) { StorefrontMapIndex(screen.entries) }
    // Recomputed only when the map, directory or lock map changes. "now" is captured inside the
    // block, so recency buckets do not age while these keys stay the same.
    val cells = remember(map, directory, lockedBy) {
        // Current time in microseconds, the unit parsed instants are compared in. The date label
        // divides by 1 000 to get back to milliseconds for Date, e.g. 1_700_000_000_000_000 µs
        // becomes 1_700_000_000_000 ms.
        val now = System.currentTimeMillis() * 1_000L
        val parser = NoSalesTimestampParser()
        // The label is always rendered in the Europe/Moscow zone, whatever the device zone is, and
        // Locale.ROOT keeps the digits locale-neutral.
        val date = SimpleDateFormat("dd.MM", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("Europe/Moscow")
        }
        // Only interactive elements get a cell. An element with no directory match still gets one,
        // with a null match, recency input, date label and owner. With duplicate ids, associate
        // keeps the last element.
        map?.elements.orEmpty().filter { it.kind.interactive }.associate { element ->
            val storefront = directory.resolve(element)
            // Null when the element has no matching storefront or no recorded time.
            val instant = parser.instant(storefront?.storefront?.recordedAt)
            element.id to StorefrontMapCell(
                element = element,
                match = storefront,
                recency = StorefrontMapRecency.of(instant, now),
                dateLabel = instant?.let { date.format(Date(it / 1_000L)) },
                owner = storefront?.storefront?.id?.let(lockedBy::get),
            )
        }
    }
    val focus = LocalFocusManager.current
    val density = LocalDensity.current.density
    // Viewport size in dp (pixels divided by density). It stays zero until the first layout, and
    // the canvas is not drawn before then.
    var size by remember { mutableStateOf(Size.Zero) }
    // 0 is a sentinel for "use the fitted transform". Any value set through onTransform replaces
    // it. These fields are saveable so pan and zoom survive recreation.
    var scale by rememberSaveable { mutableStateOf(0f) }
    var x by rememberSaveable { mutableStateOf(0f) }
    var y by rememberSaveable { mutableStateOf(0f) }
    var query by rememberSaveable { mutableStateOf("") }
    var searchExpanded by rememberSaveable { mutableStateOf(false) }
    var controlsOpen by rememberSaveable { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf(StorefrontMapFilter.All) }
    // Element currently flashing. Not saveable, and cleared by the effect below after 1.8 s.
    var focused by remember { mutableStateOf<Int?>(null) }
    var missing by remember { mutableStateOf(false) }
    var details by rememberSaveable { mutableStateOf<Int?>(null) }
    var place by rememberSaveable { mutableStateOf<Int?>(null) }
    // Kept as State objects rather than delegates because storefrontMapScreenActions receives them
    // and can set their values.
    val directoryTarget = rememberSaveable { mutableStateOf<Int?>(null) }
    val taskTarget = rememberSaveable { mutableStateOf<Int?>(null) }
    // Holds whether the task was saved and the element title shown in the result dialog.
    var report by rememberSaveable { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Recomputed on every composition from the map bounds and the measured viewport. It is null
    // until the map loads.
    val fit = map?.let { StorefrontMapTransform.fit(it.bounds, size) }
    // A reset scale shows the fitted view; otherwise the stored scale and origin are used. The fit
    // action sets scale back to 0.
    val transform = if (scale == 0f) fit else StorefrontMapTransform(scale, Offset(x, y))
    val onTransform: (StorefrontMapTransform) -> Unit = { next ->
        scale = next.scale
        x = next.origin.x
        y = next.origin.y
    }
    // Looks up the element matching the query and flashes it, or reports that nothing was found.
    val searchMap: () -> Unit = {
        focus.clearFocus()
        val needle = query.trim()
        val target = map?.elements?.firstOrNull { element ->
            element.kind.interactive && needle.isNotEmpty() &&
                (element.number.equals(needle, ignoreCase = true) || element.title.contains(needle, ignoreCase = true))
        }
        if (target == null || fit == null) {
            // Also reached when the trimmed query is empty (no element matches it) or the viewport
            // is not measured yet (fit is null). Either way, the not-found dialog is shown.
            missing = true
        } else {
            // Stores the fitted transform explicitly, so the target is on screen before it
            // flashes. A match is the first interactive element, in document order, whose number
            // equals the query or whose title contains it, ignoring case.
            onTransform(fit)
            focused = target.id
        }
    }
    // Restarts on each change of focused, cancelling any pending delay. Searching the same id
    // again while it is flashing does not restart the timer, because the key is unchanged.
    LaunchedEffect(focused) {
        if (focused != null) {
            delay(1_800)
            focused = null
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(if (colors.dark) 0xFF0B0F14 else 0xFFEDEAE3))
            .padding(insets),
    ) {
        Box(
            Modifier
                .padding(horizontal = 16.dp)
        ) {
            // The search field is passed only while search is expanded; otherwise the header gets
            // null.
            NoSalesReportHeader(
                title = store.title,
                symbol = '\uf704',
                count = stringResource(R.string.storefront_map),
                back = model::closeStorefronts,
                home = model::leaveStorefronts,
                search = if (searchExpanded) {
                    {
                        StorefrontMapSearchField(
                            value = query,
                            colors = colors,
                            modifier = Modifier,
                            onValueChange = { query = it },
                            onSearch = searchMap,
                        )
                    }
                } else null,
                extraAction = {
                    Row {
                        StorefrontMapAction(
                            if (searchExpanded) '\uf7cd' else '\uf4a5',
                            R.string.storefront_map_search_action,
                        ) {
                            // While search is expanded with text, this button runs the search
                            // instead of collapsing. Collapsing the field therefore needs a blank
                            // query.
                            if (searchExpanded && query.isNotBlank()) {
                                searchMap()
                            } else {
                                searchExpanded = !searchExpanded
                            }
                        }
                        // Receives whether the map is loaded; resetting scale to 0 returns to the
                        // fitted view.
                        StorefrontMapAction('\uf386', R.string.storefront_map_fit, map != null) {
                            scale = 0f
                        }
                    }
                },
            )
        }

        if (map != null) {
            // Tapping the filter that is already active switches back to All, so the chips behave
            // as a single-choice toggle.
            MapControls(
                cells.values,
                controlsOpen,
                filter,
                colors,
                { controlsOpen = !controlsOpen },
            ) { next ->
                filter = if (filter == next) StorefrontMapFilter.All else next
            }
            // Fills the remaining space under the header and controls; its measured size becomes
            // the viewport.
            Box(
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { size = Size(it.width / density, it.height / density) },
                contentAlignment = Alignment.TopStart,
            ) {
                // Skips drawing until the viewport has a real size, so the fitted scale is never
                // computed against a zero viewport.
                if (transform != null && fit != null && size != Size.Zero) {
                    StorefrontMapCanvas(
                        document = map,
                        cells = cells,
                        image = content?.image,
                        viewport = size,
                        fitScale = fit.scale,
                        transform = transform,
                        dark = colors.dark,
                        heat = controlsOpen,
                        filter = filter,
                        flashing = focused,
                        modifier = Modifier.fillMaxSize(),
                        updateTransform = onTransform,
                    ) { element, isPlace ->
                        if (isPlace) {
                            // A place tap opens the action menu; any other tap opens the details
                            // sheet.
                            place = element.id
                        } else {
                            details = element.id
                        }
                    }
                }
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // content is null only while loading. Once loaded without a document, the
                // missing-map text is shown instead.
                if (content == null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = mapActionBlue, strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.storefront_map_missing), Modifier.padding(32.dp), color = colors.secondary)
                }
            }
        }
    }
    // If the id no longer has a cell, for example after the map changes, nothing is shown, but
    // details keeps its value.
    details?.let { id ->
        val cell = cells[id] ?: return@let
        val match = cell.match
        // Reloads when the storefront id, recorded time, photo flag or offline state changes.
        val info by produceState<StorefrontReport?>(
            null,
            match?.storefront?.id,
            match?.storefront?.recordedAt,
            match?.storefront?.hasPhoto,
            screen.offline,
        ) {
            // Clears the previous report first, so the sheet does not show stale data for the new
            // key while the request runs.
            value = null
            value = match?.storefront?.let { model.storefrontMapReport(it.id) }
        }
        // Actions are built with selected = false. Their completion callback and the sheet's close
        // callback both clear details.
        StorefrontMapDetails(
            cell = cell,
            report = info,
            colors = colors,
            actions = storefrontMapScreenActions(
                model = model,
                storefronts = screen,
                createCell = directoryTarget,
                taskCell = taskTarget,
                cell = cell,
                selected = false,
            ) { details = null },
            model = model,
        ) { details = null }
    }

    // A null place finds no cell, so no menu is shown.
    cells[place]?.let { cell ->
        StorefrontMenu(
            title = cell.element.title,
            colors = colors,
            onClose = { place = null },
            actions = storefrontMapScreenActions(
                model = model,
                storefronts = screen,
                createCell = directoryTarget,
                taskCell = taskTarget,
                cell = cell,
                selected = true,
            ) { place = null } + StorefrontMenuAction(
                icon = '\uf44c',
                title = stringResource(
                    if (cell.match == null) R.string.storefront_map_place_details
                    else R.string.storefront_map_details,
                ),
            ) {
                // Opens the details sheet over the menu. The label above differs for elements with
                // no directory match.
                details = cell.element.id
            },
            note = mapEntryNote(cell),
        )
    }

    // The sheet is prefilled with the element number (empty if absent) and name. Saving writes an
    // entry through the model and closes the sheet.
    cells[directoryTarget.value]?.let { cell ->
        StorefrontDirectorySheet(
            null,
            colors,
            { directoryTarget.value = null },
            (cell.element.number ?: "") to cell.element.name,
        ) { entry ->
            model.saveStorefrontDirectoryEntry(null, entry)
            // Closes the sheet right after the save call returns.
            directoryTarget.value = null
        }
    }

    // The form's submit lambda creates the task through the model. The completion callback
    // receives whether it was saved.
    cells[taskTarget.value]?.let { cell ->
        StorefrontMapTaskForm(
            cell.element,
            colors,
            { taskTarget.value = null },
            { title, text ->
                model.createStorefrontTask(cell.element, cell.match?.storefront?.id, title, text)
            },
        ) { saved ->
            taskTarget.value = null
            // Turns the outcome into the result dialog below, labelled with the element title.
            report = saved to cell.element.title
        }
    }

    // The success message names the element; the failure message does not.
    report?.let { (saved, label) ->
        StorefrontResultDialog(
            message = if (saved) stringResource(R.string.storefront_map_task_saved, label)
            else stringResource(R.string.storefront_map_task_failed),
            succeeded = saved,
            colors = colors,
            close = { report = null },
        )
    }

    // Set by searchMap when no element matches; closing the dialog clears the flag.
    if (missing) {
        StorefrontResultDialog(
            message = stringResource(R.string.storefront_map_not_found),
            succeeded = false,
            colors = colors,
            close = { missing = false },
        )
    }
}

/**
 * Shows a heat toggle, three filter chips and a legend with one dot and count per recency bucket.
 * The chips report taps through the two callbacks, and the caller owns the heat and filter state.
 */
@Composable
private fun MapControls(
    cells: Collection<StorefrontMapCell>,
    heat: Boolean,
    filter: StorefrontMapFilter,
    colors: StorefrontColors,
    toggleHeat: () -> Unit,
    toggleFilter: (StorefrontMapFilter) -> Unit
) {
    // Number of cells per recency bucket, shown in the legend
    val counts = remember(cells) { cells.groupingBy { it.recency }.eachCount() }
    // Scrolls horizontally when the chips and legend are wider than the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MapControl(R.string.storefront_map_heat, heat, colors, onClick = toggleHeat)
        // The attention chip carries the overdue tint as its dot, matching that legend color.
        MapControl(R.string.storefront_map_attention, filter == StorefrontMapFilter.Attention, colors, StorefrontMapRecency.Overdue.tint) { toggleFilter(StorefrontMapFilter.Attention) }
        MapControl(R.string.storefront_map_no_photo, filter == StorefrontMapFilter.NoPhoto, colors) { toggleFilter(StorefrontMapFilter.NoPhoto) }
        MapControl(R.string.storefront_map_locked, filter == StorefrontMapFilter.Locked, colors) { toggleFilter(StorefrontMapFilter.Locked) }
        // Walks every recency value in declaration order. A bucket with no cells shows "0" because
        // it is absent from counts.
        StorefrontMapRecency.entries.forEach { recency ->
            Row(modifier = Modifier.padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).background(recency.tint, CircleShape))
                Text(counts[recency]?.toString() ?: "0", color = colors.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A pill-shaped chip whose fill and border switch to the accent color while selected.
 */
@Composable
private fun MapControl(
    label: Int,
    selected: Boolean,
    colors: StorefrontColors,
    color: Color? = null,
    onClick: () -> Unit
) {
    // Resolved once and used both as the visible text and as the click label for accessibility.
    val description = stringResource(label)
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.surface)
            .border(1.dp, if (selected) colors.accent.copy(alpha = 0.45f) else colors.hairline, CircleShape)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { role = Role.Button; heading() }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The color dot is drawn only when a color is passed; only the attention chip passes one.
        if (color != null) Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(description, color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
