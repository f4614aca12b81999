/*
 * Lets the user choose which dishes belong to a culinary assortment, shown either as a bottom
 * sheet over the culinary overview or as a full screen of its own. The content keeps the search
 * text and subgroup filter as local UI state and derives a filtered, sorted dish list from the
 * screen's board. The pending selection lives in screen.selection, and every toggle, save, refresh
 * and close goes through SessionViewModel, so the composables only read that selection. A separate
 * subgroup dialog edits a draft copy of the filter and hands it back only when Apply is pressed.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Picks the presentation from the parent screen. Under a Culinary parent, the overview is drawn
 * first and the assortment sits in a dialog on top, so the overview stays visible behind the
 * sheet. For any other parent, the content fills the screen and a BackHandler closes it instead.
 */
@Composable
fun CulinaryAssortmentScreen(
    screen: SessionScreen.CulinaryAssortment,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val colors = culinaryAdminColors()
    // The safe cast yields null for a null parent or any other screen type, and both of those take
    // the full-screen branch.
    val overview = screen.parent as? SessionScreen.Culinary
    if (overview != null) {
        CulinaryOverviewScreen(overview, insets, model)
        // usePlatformDefaultWidth = false lets the sheet span the whole width. Back presses and
        // outside taps reach closeCulinaryAssortment through onDismissRequest.
        Dialog(
            onDismissRequest = model::closeCulinaryAssortment,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The Box fills the dialog window and aligns the content to the bottom, so the
            // 92%-height panel with rounded top corners reads as a bottom sheet.
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                CulinaryAssortmentContent(
                    screen,
                    colors,
                    model,
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(.92f)
                        .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                        .navigationBarsPadding(),
                )
            }
        }
    } else {
        // Without the dialog there is no onDismissRequest, so the system back gesture has to be
        // routed to the same close call explicitly.
        BackHandler(onBack = model::closeCulinaryAssortment)
        // The background is applied before padding(insets), so the colour still fills the area
        // under the system bars.
        CulinaryAssortmentContent(
            screen,
            colors,
            model,
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(insets),
        )
    }
}

/**
 * Draws the header, search field, filter row, status texts and the dish list, then shows the
 * subgroup dialog on demand.
 */
@Composable
private fun CulinaryAssortmentContent(
    screen: SessionScreen.CulinaryAssortment,
    colors: PreorderColors,
    model: SessionViewModel,
    modifier: Modifier,
) {
    // Search text uses rememberSaveable and survives configuration changes. The group filter and
    // dialog visibility use plain remember, so they reset when the activity is recreated.
    var search by rememberSaveable { mutableStateOf("") }
    var selectedGroups by remember { mutableStateOf(emptySet<String>()) }
    var showGroups by remember { mutableStateOf(false) }
    val board = screen.board
    // Recomputed only when the board, the search text or the group filter change. Ordering uses
    // board.selected, not screen.selection, so toggling a row does not move it. Example: with
    // board.selected = {"b"}, the dish "b" (key false) sorts before "a" (key true), whatever their
    // names.
    val dishes = remember(board, search, selectedGroups) {
        if (board == null) {
            emptyList()
        } else {
            // An empty group set means no filter. The search matches against "name id", so typing
            // a dish id also finds it, and an empty search matches every dish.
            board.dishes
                .filter {
                    (selectedGroups.isEmpty() || it.subgroup in selectedGroups) &&
                        "${it.name} ${it.id}".contains(search, ignoreCase = true)
                }
                // Selected dishes first, then by name and id.
                .sortedWith(compareBy<CulinaryAssortmentDish> { it.id !in board.selected }.thenBy { it.name }.thenBy { it.id })
        }
    }
    // All input is locked while a request is running.
    val editable = !screen.working
    // Save needs a loaded board, permission and no running request. The selection must also differ
    // from the saved board.selected and hold 1 to 500 ids, and a conflict error blocks saving
    // until a refresh. Example: 0 or 501 selected dishes, or a selection equal to the saved one,
    // leaves Save disabled.
    val canSave = !screen.working && model.canManageCulinaryConfiguration(screen.home.session) && board != null &&
        screen.selection != board.selected && screen.selection.size in 1..500 && screen.error != R.string.culinary_assortment_conflict
    // imePadding keeps the list above the on-screen keyboard while the search field is focused.
    Column(modifier.background(colors.background).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title has 100dp of horizontal padding so the centred text cannot run under the back
        // button or the Save action.
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
            PreorderText(
                stringResource(R.string.culinary_assortment_title),
                colors.title,
                18,
                22,
                Modifier.align(Alignment.Center).padding(horizontal = 100.dp),
                FontWeight.SemiBold,
                TextAlign.Center,
            )
            val backDescription = stringResource(R.string.back)
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .semantics { contentDescription = backDescription }
                    .clickable(role = Role.Button, onClick = model::closeCulinaryAssortment),
                Alignment.Center,
            ) { ReportGlyph('\uf3cf', colors.accent, 28) }
            // The spinner replaces Save only when a board is already shown. During the first load,
            // Save stays visible but disabled, because canSave needs a board.
            if (screen.working && board != null) {
                CircularProgressIndicator(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(horizontal = 16.dp)
                        .size(20.dp),
                    colors.accent,
                    strokeWidth = 2.dp,
                )
            } else {
                CulinaryAdminAction(
                    R.string.culinary_assortment_save,
                    if (canSave) colors.accent else colors.secondary,
                    canSave,
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 12.dp),
                    model::saveCulinaryAssortment,
                )
            }
        }
        val searchDescription = stringResource(R.string.culinary_preorder_choice_search)
        // The field background alpha depends on whether the palette is dark.
        val fieldColor = Color(if (colors.dark) 0x3D767680 else 0x1E767680)
        // Input is cut to 256 characters on every change, so pasted text longer than that is
        // truncated rather than rejected.
        BasicTextField(
            search,
            { search = it.take(256) },
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp)
                .semantics { contentDescription = searchDescription },
            enabled = editable,
            textStyle = preorderTextStyle(colors.title, 17, 22),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { innerTextField ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 36.dp)
                        .background(fieldColor, RoundedCornerShape(10.dp))
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf4a5', colors.secondary, 16)
                    Box(Modifier.weight(1f)) {
                        // The placeholder reuses the accessibility description and is drawn under
                        // the real text field inside the same Box.
                        if (search.isEmpty()) {
                            PreorderText(searchDescription, colors.secondary, 17, 22)
                        }
                        innerTextField()
                    }
                    // Clearing is offered only while the assortment is editable.
                    if (search.isNotEmpty() && editable) {
                        val clearDescription = stringResource(R.string.culinary_clear_search)
                        Box(
                            Modifier
                                .size(32.dp)
                                .semantics { contentDescription = clearDescription }
                                .clickable { search = "" },
                            Alignment.Center,
                        ) { ReportGlyph('\uf36e', colors.secondary, 15) }
                    }
                }
            },
        )
        // The first item holds the filter row and all status text, so it scrolls together with the
        // dishes.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item {
                // The empty subgroup string is shown with the "no group" label. Example: the
                // filter {"", "Soups"} reads as that label followed by ", Soups".
                val noGroup = stringResource(R.string.culinary_assortment_no_group)
                var groupLabel = stringResource(R.string.culinary_assortment_all)
                if (selectedGroups.isNotEmpty()) {
                    groupLabel = selectedGroups.joinToString(", ") { if (it.isEmpty()) noGroup else it }
                }
                // The filter row opens the subgroup dialog only when the screen is editable and a
                // board exists to list groups from.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 44.dp)
                        .clickable(enabled = editable && board != null, role = Role.Button) { showGroups = true },
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf6e2', colors.accent, 19)
                    PreorderText(
                        stringResource(R.string.culinary_assortment_group_value, groupLabel),
                        colors.accent,
                        16,
                        20,
                        Modifier.weight(1f),
                        FontWeight.SemiBold,
                    )
                    ReportGlyph('\uf5d5', colors.accent, 15)
                }
                // The count comes from screen.selection, so it reflects unsaved toggles.
                PreorderText(
                    stringResource(R.string.culinary_assortment_selected, screen.selection.size),
                    colors.title,
                    18,
                    23,
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    FontWeight.Bold,
                )
                PreorderText(
                    stringResource(R.string.culinary_assortment_hint),
                    colors.title,
                    15,
                    18,
                    Modifier.padding(horizontal = 16.dp),
                )
                // The empty-selection warning waits for a loaded board, so it does not flash
                // during the initial load.
                if (screen.selection.isEmpty() && board != null) {
                    PreorderText(
                        stringResource(R.string.culinary_assortment_empty_selection),
                        colors.error,
                        15,
                        20,
                        Modifier.fillMaxWidth().padding(8.dp),
                        align = TextAlign.Center,
                    )
                }
                // Any error also offers Refresh, which is disabled while a request runs. Refresh
                // is the only way out of the conflict state that blocks Save.
                screen.error?.let { error ->
                    PreorderText(
                        stringResource(error),
                        colors.error,
                        16,
                        21,
                        Modifier.padding(horizontal = 16.dp),
                    )
                    CulinaryAdminAction(
                        R.string.culinary_assortment_refresh,
                        colors.accent,
                        editable,
                        Modifier.fillMaxWidth(),
                        model::refreshCulinaryAssortment,
                    )
                }
            }
            // A spinner appears only for the first load, when there is no board yet. During a save
            // the existing list stays visible, with its rows disabled.
            if (screen.working && board == null) {
                item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), colors.accent, strokeWidth = 2.dp)
                    }
                }
            } else if (dishes.isEmpty()) {
                item {
                    PreorderText(
                        stringResource(R.string.culinary_assortment_empty),
                        colors.title,
                        16,
                        20,
                        Modifier.fillMaxWidth().padding(24.dp),
                        align = TextAlign.Center,
                    )
                }
            } else {
                // Rows are keyed by dish id, which keeps each row's identity stable when filtering
                // or sorting changes; the ids must be unique within the list. The checkbox state
                // comes from screen.selection, the pending edit, not from the saved board.
                items(dishes, key = { it.id }) { dish ->
                    val checked = dish.id in screen.selection
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = editable, role = Role.Checkbox) { model.toggleCulinaryAssortmentDish(dish.id) }
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The glyph and its colour both change with the checked state.
                        ReportGlyph(if (checked) '\uf14a' else '\uf0c8', if (checked) colors.accent else colors.secondary, 15)
                        PreorderText(dish.name, colors.title, 17, 22, Modifier.weight(1f))
                    }
                }
            }
        }
    }
    // Groups are distinct subgroup values, sorted, so the empty subgroup lists first. Dismissing
    // the dialog only hides it, while Apply replaces the filter and hides it.
    if (showGroups && board != null) {
        val groups = board.dishes.map { it.subgroup }.distinct().sorted()
        CulinaryAssortmentGroups(groups, selectedGroups, colors, { showGroups = false }) {
            selectedGroups = it
            showGroups = false
        }
    }
}

/**
 * Keeps a draft copy of the filter, seeded from current when the dialog enters composition. The
 * dialog leaves composition whenever it is hidden, so reopening starts again from the applied
 * filter. Cancel and dismiss throw the draft away, and only Apply passes it back.
 */
@Composable
private fun CulinaryAssortmentGroups(
    available: List<String>,
    current: Set<String>,
    colors: PreorderColors,
    close: () -> Unit,
    apply: (Set<String>) -> Unit,
) {
    var selected by remember { mutableStateOf(current) }
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            Alignment.BottomCenter,
        ) {
            Column(
                Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val shape = RoundedCornerShape(14.dp)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(colors.surface),
                ) {
                    PreorderText(
                        stringResource(R.string.culinary_assortment_subgroup),
                        colors.secondary,
                        14,
                        20,
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        FontWeight.SemiBold,
                        TextAlign.Center,
                    )
                    // Clearing the draft to an empty set means "all groups", matching the
                    // empty-set check in the dish filter.
                    CulinaryAdminAction(
                        R.string.culinary_assortment_all,
                        colors.accent,
                        true,
                        Modifier.fillMaxWidth(),
                    ) { selected = emptySet() }
                    // The list is capped at 280dp and scrolls beyond that, so long group lists
                    // leave room for the Apply and Cancel actions.
                    LazyColumn(Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)) {
                        // Group names serve as keys, which works because the caller passes
                        // distinct values.
                        items(available, key = { it }) { group -> AssortmentGroup(group, group in selected, colors) { selected = toggleCulinaryAssortmentGroup(selected, group) } }
                    }
                    CulinaryAdminAction(
                        R.string.culinary_mean_apply,
                        colors.accent,
                        true,
                        Modifier.fillMaxWidth(),
                    ) { apply(selected) }
                }
                // Cancel sits in its own rounded card below the main panel, using the same shape.
                CulinaryAdminAction(
                    R.string.cancel,
                    colors.accent,
                    true,
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(colors.surface),
                    close,
                )
            }
        }
    }
}

/**
 * One checkbox-style row for a subgroup. The whole row is the click target, with a minimum height
 * of 48dp.
 */
@Composable
private fun AssortmentGroup(
    value: String,
    checked: Boolean,
    colors: PreorderColors,
    click: () -> Unit,
) = Row(
    Modifier
        .clickable(role = Role.Checkbox, onClick = click)
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    ReportGlyph(if (checked) '\uf14a' else '\uf0c8', if (checked) colors.accent else colors.secondary, 15)
    // An empty subgroup value is shown with the same "no group" label used in the filter row.
    PreorderText(if (value.isEmpty()) stringResource(R.string.culinary_assortment_no_group) else value, colors.title, 17, 22, Modifier.padding(end = 16.dp))
}

/**
 * Returns a new set instead of changing the one passed in, so the assignment to the state holder
 * is seen as a change. Example: toggling "B" in {"A"} gives {"A", "B"}, and toggling "A" in {"A"}
 * gives the empty set, which means all groups.
 */
private fun toggleCulinaryAssortmentGroup(
    set: Set<String>,
    value: String,
) = if (value in set) set - value else set + value
