/*
 * Renders the culinary preorders screen for one day: a swipeable day slide holding a header, a
 * date bar and a lazy list of preorder rows, plus an editor sheet and a per-card overlay. All
 * displayed data comes from the CulinaryPreorderView passed in, and every user action is forwarded
 * to SessionViewModel methods. The selected card lives in one MutableState that the list rows
 * receive and the screen reads to choose between a draft dialog and card actions. While the screen
 * is resumed, a loop asks the model to refresh every 45 seconds. The slide's drawing is recorded
 * into a graphics layer, and that same layer is handed to the card-actions overlay.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.math.BigDecimal
import kotlinx.coroutines.delay

/**
 * Entry composable; it owns the selected-card state, the periodic refresh loop and the graphics
 * layer, and decides which overlay to show on top of the day slide.
 */
@Composable
internal fun CulinaryPreordersScreen(
    view: CulinaryPreorderView,
    session: Session,
    insets: PaddingValues,
    dark: Boolean,
    accent: Color,
    action: Color,
    model: SessionViewModel,
) {
    val colors = PreorderColors(dark, accent, action)
    // Keyed on view.day, so moving to another day drops any open card selection back to null.
    val selectedItem: MutableState<CulinaryPreorderItem?> = remember(view.day) { mutableStateOf(null) }
    val today = culinaryDay()
    // False while loading or while a card action is pending; the dialogs receive it to know
    // whether the model is busy.
    val isIdle = !view.loading && view.cardAction == null
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect restarts when the owner, model or day changes, so the 45-second wait starts again
    // from zero after each day switch.
    LaunchedEffect(lifecycleOwner, model, view.day) {
        // repeatOnLifecycle cancels the loop when the screen leaves RESUMED and relaunches it on
        // resume, so the first refresh comes 45 seconds after each resume, not immediately.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(45_000)
                model.refreshCulinaryPreorders()
            }
        }
    }
    // Reading through this helper during composition still subscribes to the state, so a new
    // selection recomposes the screen.
    fun selectedItemValue(): CulinaryPreorderItem? {
        return selectedItem.value
    }

    fun setSelectedItem(item: CulinaryPreorderItem?) {
        selectedItem.value = item
    }

    val graphicsLayer = rememberGraphicsLayer()
    // Swiping between days is turned off while an editor, a pending card action or a selected card
    // is open, so the day cannot change underneath an open sheet or dialog.
    val canAddDay = view.editor == null && view.cardAction == null && selectedItemValue() == null
    // The neighbouring days are computed as offsets of -1 and +1 from view.day; select is
    // remembered per model so the slide gets a stable callback reference.
    CulinaryDaySlide(
        view,
        date = { it.day },
        previous = shiftedCulinaryDay(view.day, -1),
        next = shiftedCulinaryDay(view.day, 1),
        select = remember(model) { model::setCulinaryPreorderDay },
        modifier = Modifier.fillMaxSize().drawWithContent {
            // Record the screen content into the layer so the card actions can reuse it
            graphicsLayer.record { this@drawWithContent.drawContent() }
            // Drawing the recorded layer keeps the content visible on screen, while the same layer
            // is later passed to CulinaryPreorderCardActions.
            drawLayer(graphicsLayer)
        }.background(colors.background).padding(insets),
        swipeEnabled = canAddDay,
    ) { currentDay ->
        CulinaryPreorderDay(session, colors, today, model, accent, selectedItem, action, currentDay)
    }
    // The editor sheet appears only when both a board and an editor are present; the board value
    // itself is not used inside.
    view.board?.let { board ->
        view.editor?.let { editor ->
            CulinaryPreorderEditorSheet(editor, model, colors)
        }
    }
    // A draft takes precedence over the row; without a draft, only rows with a version get card
    // actions, and an item with neither shows no overlay.
    selectedItemValue()?.let { item ->
        val dismiss = remember(selectedItem) { { setSelectedItem(null) } }
        item.draft?.let { draft ->
            val confirm = remember(dismiss, model, draft) { {
                culinaryPreorderDiscardAction(model, draft, dismiss)
            } }
            CulinaryPreorderDraftDialog(draft, colors, isIdle, dismiss, confirm)
        } ?: item.row.version?.let { version ->
            val product = item.row.product
            // True only when no card action is already pending.
            val readyToSend = view.cardAction == null
            // Edit and remove both capture the row's version, which is passed on to the model
            // together with the row id.
            val edit = remember(dismiss, model, item, version) { {
                culinaryPreorderEditAction(model, item, version, dismiss)
            } }
            val remove = remember(dismiss, model, item, version) { {
                culinaryPreorderCancelAction(model, item, version, dismiss)
            } }
            CulinaryPreorderCardActions(product, colors, graphicsLayer, isIdle, readyToSend, dismiss, edit, remove)
        }
    }
}

// Content of one preorder day: the header with its filter panel, the date bar and the list of rows.
@Composable
private fun CulinaryPreorderDay(
    session: Session,
    colors: PreorderColors,
    date: String,
    model: SessionViewModel,
    accentColor: Color,
    listState: MutableState<CulinaryPreorderItem?>,
    headerTint: Color,
    dayView: CulinaryPreorderView,
) {
    // Cancelled rows remain in rows for display but are left out of active, which feeds the count
    // and weight total.
    val rows = culinaryPreorderRows(dayView, session)
    val active = rows.filter { !it.row.cancelled }
    // For example, active weights 1.5 and 2.25 plus a cancelled 3 give a total of 3.75, because
    // the cancelled row is excluded.
    val totalW = active.fold(BigDecimal.ZERO) { acc, it -> acc + it.row.weight }
    val board = dayView.board
    // New preorders can only be added once the board is loaded and no card action is open.
    val canAdd = board != null && board.catalog.isNotEmpty() && board.stores.isNotEmpty()
        && !dayView.loading && dayView.cardAction == null
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // Back calls closeCulinary and home calls leaveCulinary; the add button is placed in
            // the header as its extra action.
            NoSalesReportHeader(
                title = stringResource(R.string.culinary_preorders),
                symbol = null,
                count = null,
                back = model::closeCulinary,
                home = model::leaveCulinary,
                actionColor = headerTint,
                font = storefrontFont,
                extraAction = { NewPreorderButton(dayView, canAdd, model, headerTint) },
            )
        }
        PreorderDateBar(dayView, colors, date, model)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Argument mapping: accentColor arrives as brass, totalW as coinActive, active as
            // lines, canAdd as canEdit, date as snapWhatsappText, and listState as keyboard.
            preorderListItems(dayView, rows, colors, accentColor, totalW, active, canAdd, model, date, listState)
        }
    }
}

// Shown only once the board has both a catalog and stores to pick from.
@Composable
private fun NewPreorderButton(
    preorders: CulinaryPreorderView,
    enabled: Boolean,
    model: SessionViewModel,
    brass: Color
) {
    // Emits nothing while the board is missing, and at 177 also when the catalog or stores are
    // empty; enabled only controls whether the button responds to taps.
    val board = preorders.board ?: return
    val catalog = board.catalog
    if (catalog.isNullOrEmpty() || board.stores.isEmpty()) return
    val newPreorderDescription = stringResource(R.string.culinary_preorder_new)
    // The 44dp outer box is the touch target and carries the semantics, while the visible badge
    // inside it is 38dp.
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = newPreorderDescription
            }
            .clickable(enabled = enabled, role = Role.Button) {
                // Called with no arguments, unlike the edit action, which passes a row id and a
                // version.
                model.openCulinaryPreorderEditor()
            }, contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(brass, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center
        ) {
            ReportGlyph(symbol = '\uf489', color = Color.White, size = 22)
        }
    }
}

private fun LazyListScope.preorderListItems(
    preorders: CulinaryPreorderView,
    rows: List<CulinaryPreorderItem>,
    colors: PreorderColors,
    brass: Color,
    coinActive: BigDecimal,
    lines: List<CulinaryPreorderItem>,
    canEdit: Boolean,
    model: SessionViewModel,
    snapWhatsappText: String,
    keyboard: MutableState<CulinaryPreorderItem?>
) {
    // The summary counts only the active rows and shows the precomputed weight total.
    culinaryPreorderSummaryItem(
        colors,
        brass,
        coinActive,
        lines.map { it.row }
    )
    // message holds a string resource id, which the warning item resolves with stringResource.
    preorders.message?.let { message ->
        culinaryPreorderWarningItem(
            colors,
            message
        )
    }
    // The empty state appears only after the board has loaded; while it is null, an empty list
    // shows no placeholder.
    if (preorders.board != null && rows.isEmpty()) {
        culinaryPreorderEmptyItem(
            colors,
            canEdit,
            model
        )
    }
    // Items are keyed by row id, so ids must be unique within a day, because LazyColumn throws on
    // duplicate keys; every item shares the null content type.
    items(
        count = rows.size,
        key = { index ->
            val item = rows[index]
            item.row.id
        },
        contentType = { null },
        itemContent = { index ->
            val item = rows[index]
            CulinaryPreorderItemContent(rows, colors, preorders, snapWhatsappText, keyboard)(this, index)
        },
    )
}

// List items for the preorder summary, the warning and the empty state,
// and the callbacks for the preorder card actions.

private fun LazyListScope.culinaryPreorderSummaryItem(
    colors: PreorderColors,
    color: Color,
    total: BigDecimal?,
    preorders: List<CulinaryPreorder>,
) {
    item {
        PreorderPanel(colors, color.copy(alpha = 0.06f)) {
            Box(Modifier.fillMaxWidth().heightIn(min = 47.5.dp), contentAlignment = Alignment.CenterStart) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), itemVerticalAlignment = Alignment.CenterVertically, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    PreorderIconBadge(color, 45)
                    Column {
                        PreorderText(stringResource(R.string.culinary_preorders_selected_day), colors.secondary, 16, 19)
                        Spacer(Modifier.height(4.dp))
                        PreorderText(stringResource(R.string.culinary_preorder_count, preorders.size), colors.title, 20, 24, weight = FontWeight.Bold)
                    }
                    // The non-null assertion holds for the single caller, which always passes a
                    // BigDecimal built from a fold starting at zero.
                    PreorderText(preorderQuantity(total!!), color, 21, 25, weight = FontWeight.Bold)
                }
            }
        }
    }
}

private fun LazyListScope.culinaryPreorderWarningItem(
    colors: PreorderColors,
    warning: Int,
) {
    item {
        Spacer(Modifier.height(12.dp))
        // Uses a fixed orange tint at 6% alpha as the panel background, independent of the theme
        // colors.
        PreorderPanel(colors, Color(0xFFFF9500).copy(alpha = 0.06f)) {
            PreorderText(stringResource(warning), colors.warning, 16, 22.4)
        }
    }
}

private fun LazyListScope.culinaryPreorderEmptyItem(
    colors: PreorderColors,
    canEdit: Boolean,
    model: SessionViewModel,
) {
    item { EmptyPreorders(colors, canEdit) { model.openCulinaryPreorderEditor() } }
}

/**
 * Each card action first runs the dismiss callback, which clears the selection, and only then
 * calls the model.
 */
private fun culinaryPreorderDiscardAction(
    model: SessionViewModel,
    draft: CulinaryPreorderDraft,
    prepareEdit: () -> Unit,
) {
    prepareEdit()
    model.applyCulinaryPreorderCardAction(
        CulinaryPreorderCardAction.Discard(draft.id, draft.operation),
    )
}

/**
 * selectedTypeId receives the row's version from the caller and is passed as the editor's second
 * argument.
 */
private fun culinaryPreorderEditAction(
    model: SessionViewModel,
    item: CulinaryPreorderItem,
    selectedTypeId: Int,
    prepareEdit: () -> Unit,
) {
    prepareEdit()
    model.openCulinaryPreorderEditor(item.row.id, selectedTypeId)
}

private fun culinaryPreorderCancelAction(
    model: SessionViewModel,
    item: CulinaryPreorderItem,
    selectedTypeId: Int,
    prepareEdit: () -> Unit,
) {
    prepareEdit()
    model.applyCulinaryPreorderCardAction(
        CulinaryPreorderCardAction.Cancel(
            item.row.id,
            selectedTypeId,
        ),
    )
}

// Date bar composable, which lets the user pick a preorder date and refresh the list.
@Composable
private fun PreorderDateBar(
    view: CulinaryPreorderView,
    colors: PreorderColors,
    today: String,
    model: SessionViewModel,
) {
    // Survives configuration changes, but is keyed on view.day, so it resets to closed whenever
    // the day changes.
    var calendarOpen by rememberSaveable(view.day) { mutableStateOf(false) }
    val datePillColor = colors.date(view.day, today)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(colors.surface)
                .clickable(role = Role.Button) { calendarOpen = true }
                .padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uf5b0', datePillColor, size = 19)
            Spacer(Modifier.width(9.dp))
            // Reverses the dash-separated parts and joins them with dots, turning YYYY-MM-DD into
            // DD.MM.YYYY.
            PreorderText(
                label = view.day.split("-").asReversed().joinToString("."),
                color = datePillColor,
                size = 17,
                height = 20,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(7.dp))
            ReportGlyph('\uf5d5', colors.secondary, size = 14)
        }

        val refreshDescription = stringResource(R.string.culinary_preorders_refresh)
        Box(
            modifier = Modifier
                .size(47.dp)
                .semantics { contentDescription = refreshDescription }
                .clickable(enabled = !view.loading, role = Role.Button) { model.refreshCulinaryPreorders() },
            contentAlignment = Alignment.Center,
        ) {
            if (view.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(23.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
            } else {
                ReportGlyph('\uf49a', colors.accent, size = 23)
            }
        }
    }

    // Picking a day closes the sheet before asking the model to switch days; the cancel text only
    // affects the label of the close action.
    if (calendarOpen) {
        CulinaryDateSheet(
            selectedDay = view.day,
            background = colors.surface,
            foreground = colors.title,
            accent = colors.calendarAccent,
            titleRes = R.string.culinary_date_choose,
            doneText = R.string.cancel,
            close = { calendarOpen = false },
            select = { selected ->
                calendarOpen = false
                model.setCulinaryPreorderDay(selected)
            },
        )
    }
}
