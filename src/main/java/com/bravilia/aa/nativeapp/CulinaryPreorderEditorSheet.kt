package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

// Preset weight options for the preorder editor sheet.
private val preorderWeightPresets = listOf(
    "0,500" to "0,5",
    "1,000" to "1",
    "2,000" to "2",
)

@Composable
internal fun CulinaryPreorderEditorSheet(
    editor: CulinaryPreorderEditor,
    model: SessionViewModel,
    colors: PreorderColors,
) {
    // Each field is seeded from editor.initial only on first composition and then survives
    // recomposition and recreation, so later changes to editor.initial do not reset edits already
    // made.
    val initial = editor.initial
    val selectedStore = rememberSaveable { mutableStateOf(initial.store) }
    val selectedDish = rememberSaveable { mutableStateOf(initial.dish) }
    // The delivery day is read from the editor on every recomposition rather than held locally, so
    // it always reflects the model.
    val deliveryDay = editor.deliveryDay
    val selectedTime = rememberSaveable { mutableStateOf(initial.time) }
    val weight = rememberSaveable { mutableStateOf(initial.weight) }
    val note = rememberSaveable { mutableStateOf(initial.note) }
    val storeSheetVisible = rememberSaveable { mutableStateOf(false) }
    val dishSheetVisible = rememberSaveable { mutableStateOf(false) }
    val dateSheetVisible = rememberSaveable { mutableStateOf(false) }

    // Height of the window container, in dp
    val screenHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Top inset handed to the content so it starts below the status bar.
    val status = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val hasBase = editor.base != null
    val notSaving = !editor.saving
    val stores = editor.deliveryBoard?.stores.orEmpty()
    val catalog = editor.deliveryBoard?.catalog.orEmpty()
    // The form counts as ready only when both stores and catalog are non-empty and no load is in
    // progress.
    val boardReady = stores.isNotEmpty() && catalog.isNotEmpty() && !editor.loadingDeliveryBoard
    val close = model::closeCulinaryPreorderEditor
    val background = if (colors.dark) colors.background else colors.surface
    val action = if (colors.dark) Color(0xFF4660BA) else colors.action

    // Sheet takes 92% of the window height, e.g. 800dp gives 736dp.
    PreorderSheet(
        height = 0.92f * screenHeight,
        radius = 22.dp,
        surface = background,
        colors = colors,
        close = close,
    ) {
        PreorderSheetContent(
            status,
            editor,
            colors,
            boardReady,
            action,
            model,
            selectedStore,
            selectedDish,
            deliveryDay,
            selectedTime,
            weight,
            note,
            notSaving,
            close,
            hasBase,
            stores,
            storeSheetVisible,
            catalog,
            dishSheetVisible,
            dateSheetVisible,
        )
    }

    // Picking a date pushes the current local time to the model and then hides the picker.
    if (dateSheetVisible.value) {
        CulinaryDateSheet(
            selectedDay = deliveryDay,
            background = colors.surface,
            foreground = colors.title,
            accent = colors.calendarAccent,
            minimum = firstCulinaryPreorderDay(),
            titleRes = R.string.culinary_date_choose,
            doneText = R.string.cancel,
            close = { dateSheetVisible.value = false },
            select = { onDaySelected(model, dateSheetVisible, selectedTime, it) },
        )
    }
    if (storeSheetVisible.value) {
        // Choices are built from the store map, so each entry's key is what gets stored as the
        // selection.
        CulinaryPreorderChoiceSheet(
            title = stringResource(R.string.store),
            rows = stores.map { com.bravilia.aa.nativeapp.CulinaryPreorderChoice(it.key, it.value) },
            windowHeight = screenHeight,
            colors = colors,
            onClose = { storeSheetVisible.value = false },
            onSelect = {
                selectedStore.value = it
                storeSheetVisible.value = false
            },
        )
    }
    if (dishSheetVisible.value) {
        // Dish choices carry the catalog id, which becomes the selected dish.
        CulinaryPreorderChoiceSheet(
            title = stringResource(R.string.culinary_preorder_dish),
            rows = catalog.map { com.bravilia.aa.nativeapp.CulinaryPreorderChoice(it.id, it.name) },
            windowHeight = screenHeight,
            colors = colors,
            onClose = { dishSheetVisible.value = false },
            onSelect = {
                selectedDish.value = it
                dishSheetVisible.value = false
            },
        )
    }
}

// Body of the preorder sheet: the scrollable form (recipient, dish, weight, date, note),
// followed by the delivery and error messages and the save and close actions.
@Composable
private fun PreorderSheetContent(
    contentTopPadding: Dp,
    editor: CulinaryPreorderEditor,
    colors: PreorderColors,
    canSubmit: Boolean,
    accentColor: Color,
    model: SessionViewModel,
    storeId: MutableState<String>,
    dishId: MutableState<String>,
    date: String,
    dateChoice: MutableState<String>,
    weight: MutableState<String>,
    note: MutableState<String>,
    isEditable: Boolean,
    onClose: () -> Unit,
    isEdit: Boolean,
    stores: Map<String, String>,
    storePickerOpen: MutableState<Boolean>,
    dishes: List<CulinaryPreorderDish>,
    dishPickerOpen: MutableState<Boolean>,
    datePickerOpen: MutableState<Boolean>,
) {
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = contentTopPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PreorderText(
                label = stringResource(if (isEdit) R.string.culinary_preorder_edit else R.string.culinary_preorder_form),
                color = colors.title,
                size = 23,
                height = 28,
                weight = FontWeight.Bold,
            )
            Spacer(Modifier.height(11.5.dp))

            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_recipient),
                value = stores[storeId.value] ?: stringResource(R.string.culinary_preorder_choose_store),
                icon = '\uf8b5',
                colors = colors,
                enabled = isEditable && stores.isNotEmpty(),
            ) {
                // Focus is cleared before the picker opens, so a text field being edited loses
                // focus first.
                focusManager.clearFocus()
                storePickerOpen.value = true
            }
            Spacer(Modifier.height(12.dp))
            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_dish),
                value = dishes.firstOrNull { it.id == dishId.value }?.name
                    ?: stringResource(R.string.culinary_preorder_choose_dish),
                icon = '\uf914',
                colors = colors,
                enabled = isEditable && dishes.isNotEmpty(),
            ) {
                focusManager.clearFocus()
                dishPickerOpen.value = true
            }
            Spacer(Modifier.height(16.dp))
            PreorderText(
                label = stringResource(R.string.culinary_preorder_weight),
                color = colors.title,
                size = 17,
                height = 21,
                weight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            PreorderEntry(
                value = weight.value,
                onValueChange = { weight.value = it },
                hint = R.string.culinary_preorder_weight_hint,
                label = R.string.culinary_preorder_weight,
                colors = colors,
                enabled = isEditable,
                numeric = true,
            )
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The options row is given the same weight state as the entry above.
                weightPresetChips(colors, isEditable, weight)
            }
            Spacer(Modifier.height(12.dp))
            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_date),
                value = date.split('-').asReversed().joinToString("."),
                icon = '\uf5b0',
                colors = colors,
                enabled = isEditable,
                valueColor = if (date == culinaryDay()) colors.calendarAccent else colors.warning,
            ) {
                focusManager.clearFocus()
                datePickerOpen.value = true
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The date is passed as a plain string, while dateChoice is the state the options
                // row can change.
                deliveryTimeChips(date, colors, accentColor, isEditable, dateChoice)
            }
            Spacer(Modifier.height(14.dp))
            PreorderText(
                label = stringResource(R.string.culinary_preorder_note),
                color = colors.title,
                size = 17,
                height = 21,
                weight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            PreorderEntry(
                value = note.value,
                onValueChange = {
                    // Notes are capped at 500 code points
                    val value = if (it.codePointCount(0, it.length) > 500) {
                        // The cut uses a code-point offset rather than a char index, so a
                        // surrogate pair is never split. A paste of 501 code points keeps only the
                        // first 500; the rest is dropped, not rejected.
                        it.substring(0, it.offsetByCodePoints(0, 500))
                    } else {
                        it
                    }
                    note.value = value
                },
                hint = R.string.culinary_preorder_note_hint,
                label = R.string.culinary_preorder_note,
                colors = colors,
                enabled = isEditable,
            )
            Spacer(Modifier.height(10.dp))
            PreorderText(
                label = stringResource(R.string.culinary_preorder_delivery_hint),
                color = colors.secondary,
                size = 15,
                height = 21,
            )
        }
        if (editor.loadingDeliveryBoard) {
            PreorderText(
                label = stringResource(R.string.culinary_preorder_catalog_loading),
                color = colors.secondary,
                size = 15,
                height = 20,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        // The retry action appears only with a delivery message, and it is disabled while the form
        // is not editable.
        editor.deliveryMessage?.let {
            PreorderText(
                label = stringResource(it),
                color = colors.warning,
                size = 15,
                height = 20,
                modifier = Modifier.padding(top = 8.dp),
            )
            PreorderAction(
                label = stringResource(R.string.culinary_preorder_catalog_retry),
                ink = colors.accent,
                surface = Color.Transparent,
                radius = 12.dp,
                size = 16,
                line = 20,
                enabled = isEditable,
                modifier = Modifier.fillMaxWidth(),
                horizontal = 12.dp,
                vertical = 9.dp,
                onClick = { model.selectCulinaryPreorderDeliveryDay(editor.deliveryDay) },
            )
        }
        editor.message?.let {
            PreorderText(
                label = stringResource(it),
                color = colors.error,
                size = 16,
                height = 20,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // While saving, the save button is replaced by a spinner that takes no clicks, so a second
        // submit cannot start until saving ends.
        if (editor.saving) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(51.dp)
                    .background(colors.border, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // The button is enabled only when canSubmit is true. The state holders are passed
            // themselves rather than their values, so submitPreorder reads the current input.
            PreorderAction(
                label = stringResource(R.string.culinary_preorder_save),
                ink = if (canSubmit) Color.White else colors.secondary,
                surface = if (canSubmit) accentColor else colors.border,
                radius = 15.dp,
                size = 17,
                line = 21,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
                horizontal = 18.dp,
                vertical = 15.dp,
                onClick = { saveCulinaryPreorderInput(model, date, storeId, dishId, dateChoice, weight, note) },
            )
        }
        // Close is tied to isEditable, so it is disabled whenever the form is locked.
        PreorderAction(
            label = stringResource(R.string.kitchen_close),
            ink = colors.calendarAccent,
            surface = Color.Transparent,
            radius = 12.dp,
            size = 17,
            line = 21,
            enabled = isEditable,
            modifier = Modifier.fillMaxWidth(),
            horizontal = 20.dp,
            vertical = 16.dp,
            onClick = onClose,
        )
    }
}


@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.weightPresetChips(
    colors: PreorderColors,
    enabled: Boolean,
    weightState: MutableState<String>,
) {
    preorderWeightPresets.forEach { (weightKey, valueKey) ->
        val labelRes = stringResource(R.string.culinary_quantity, valueKey)
        PreorderAction(
            labelRes,
            colors.calendarAccent,
            colors.background,
            11.dp,
            16,
            20,
            enabled,
            Modifier.heightIn(min = 40.dp),
            13.dp,
            9.dp,
            onClick = { weightState.value = weightKey },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.deliveryTimeChips(
    day: String,
    colors: PreorderColors,
    selectedColor: Color,
    enabled: Boolean,
    timeState: MutableState<String>,
) {
    allowedCulinaryDeliveryTimes(day).forEach { time ->
        PreorderAction(
            stringResource(
                if (time == "09:00") R.string.culinary_preorder_morning
                else R.string.culinary_preorder_afternoon,
            ),
            if (timeState.value == time) Color.White else colors.title,
            if (timeState.value == time) selectedColor else colors.background,
            12.dp,
            16,
            20,
            enabled,
            Modifier.heightIn(min = 44.dp),
            12.dp,
            10.dp,
            selected = timeState.value == time,
            onClick = { timeState.value = time },
        )
    }
}

private fun saveCulinaryPreorderInput(
    model: SessionViewModel,
    day: String,
    weightState: MutableState<String>,
    secondState: MutableState<String>,
    timeState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>,
) = model.saveCulinaryPreorder(
    CulinaryPreorderInput(
        weightState.value,
        secondState.value,
        day,
        timeState.value,
        thirdState.value,
        fourthState.value,
    ),
)

private fun onDaySelected(
    model: SessionViewModel,
    sheetOpen: MutableState<Boolean>,
    timeState: MutableState<String>,
    selectedDay: String,
) {
    // The sheet closes before the day is checked, so picking a day with no delivery times still
    // dismisses it.
    sheetOpen.value = false
    val options = allowedCulinaryDeliveryTimes(selectedDay)
    // A day with no allowed times is ignored and the previous day stays selected.
    if (options.isNotEmpty()) {
        // Keeps the current time if the new day still allows it; otherwise falls back to the day's
        // first allowed time. This runs before the day is stored, so the time and day are never
        // saved as a mismatched pair.
        if (!options.contains(timeState.value)) timeState.value = options.first()
        model.selectCulinaryPreorderDeliveryDay(selectedDay)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PreorderSheet(
    height: Dp,
    radius: Dp,
    surface: Color,
    colors: PreorderColors,
    close: () -> Unit,
    content: @Composable () -> Unit,
) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape = RoundedCornerShape(topStart = radius, topEnd = radius)
    // ARGB alpha 0x7A is 122/255 (about 48%) in dark mode and 0x33 is 51/255 (20%) otherwise.
    val scrim = Color(
        if (colors.dark) 0x7A000000 else 0x33000000
    )
    // Drag gestures are off and the window insets are zeroed, so the sheet closes only through
    // onDismissRequest and the keyboard is handled by the height below.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        sheetMaxWidth = Dp.Unspecified,
        sheetGesturesEnabled = false,
        shape = shape,
        containerColor = surface,
        tonalElevation = 0.dp,
        scrimColor = scrim,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        val density = LocalDensity.current
        val imeDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        // The sheet shrinks by the keyboard height so its content stays above the IME.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((height - imeDp).coerceAtLeast(0.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

// Bordered, clickable selector card: a glyph in a tinted box, a label above a value,
// and a trailing chevron glyph.
@Composable
private fun PreorderSelector(
    label: String,
    value: String,
    icon: Char,
    colors: PreorderColors,
    enabled: Boolean,
    valueColor: Color = colors.title,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // rounded corners. Padding comes last, so the padded area also takes taps. When enabled is
    // false, taps are ignored but nothing here changes the card's look.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(colors.background)
            .border(0.6.dp, colors.border.copy(0.5f), RoundedCornerShape(15.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.6.dp, vertical = 14.25.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18 sp glyph sits centered in this 36 dp box.
        Box(
            modifier = Modifier.size(36.dp).background(colors.calendarAccent.copy(0.1f), RoundedCornerShape(10.8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(icon, colors.calendarAccent, size = 18)
        }
        Spacer(Modifier.width(11.dp))
        // The weight makes the text column take the leftover width, keeping the trailing glyph
        // pinned to the end even when the value text is long.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PreorderText(label, colors.secondary, 15, height = 18, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // valueColor defaults to colors.title.
            PreorderText(value, valueColor, 17, height = 21, weight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(6.dp))
        Box(Modifier.size(15.dp), contentAlignment = Alignment.Center) {
            ReportGlyph('\uf5d5', colors.secondary, size = 15)
        }
    }
}

/**
 * Numeric mode gives one line with a decimal keyboard and a kg suffix. Otherwise the field is
 * fixed at two lines. Input is passed on unfiltered.
 */
@Composable
private fun PreorderEntry(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes hint: Int,
    @StringRes label: Int,
    colors: PreorderColors,
    enabled: Boolean,
    numeric: Boolean = false
) {
    val shape = RoundedCornerShape(15.dp)
    // This is resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val fieldLabel = stringResource(label)
    // The hint reuses these sizes so it lines up with the typed text.
    val fontSize = if (numeric) 27 else 17
    val lineHeight = if (numeric) 33 else 21
    val weight = if (numeric) FontWeight.Bold else FontWeight.Normal
    val horizontal = if (numeric) 16.7.dp else 12.7.dp
    // Clipping comes before background so the fill follows the rounded corners.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = numeric,
        minLines = if (numeric) 1 else 2,
        maxLines = if (numeric) 1 else 2,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        textStyle = preorderTextStyle(colors.title, fontSize, lineHeight, weight),
        cursorBrush = SolidColor(colors.calendarAccent),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.background)
            .border(0.7.dp, colors.border.copy(alpha = 0.50f), shape)
            .semantics { contentDescription = fieldLabel },
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take all width left over, which keeps the kg suffix
                // pinned to the end.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) {
                        PreorderText(
                            label = stringResource(hint),
                            color = colors.secondary,
                            size = fontSize,
                            height = lineHeight,
                            weight = if (numeric) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                    // The hint is drawn first and the real text field second in the same box, so
                    // the field overlaps the hint. The hint shows only while the value is empty.
                    innerTextField()
                }
                if (numeric) {
                    Spacer(modifier = Modifier.width(8.dp))
                    PreorderText(
                        label = stringResource(R.string.culinary_preorder_kg),
                        color = colors.secondary,
                        size = 18,
                        height = 22
                    )
                }
            }
        }
    )
}

@Composable
internal fun PreorderAction(
    label: String,
    ink: Color,
    surface: Color,
    radius: Dp,
    size: Int,
    line: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    horizontal: Dp,
    vertical: Dp,
    selected: Boolean? = null,
    onClick: () -> Unit
) {
    // A null selected gives a plain button; any Boolean uses selectable so accessibility services
    // also report the selected state.
    var interactionMod = if (selected == null) {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    } else {
        Modifier.selectable(selected = selected, enabled = enabled, role = Role.Button, onClick = onClick)
    }
    // Clip comes before background and the click modifier so both the fill and the ripple are
    // rounded, and padding comes last so the whole padded area responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius))
            .background(surface)
            .then(interactionMod)
            .padding(horizontal = horizontal, vertical = vertical),
        contentAlignment = Alignment.Center
    ) {
        // A disabled label keeps 45% of its own alpha, so 1.0 becomes 0.45 and 0.8 becomes 0.36.
        PreorderText(label, ink.copy(alpha = if (enabled) ink.alpha else ink.alpha * 0.45f), size, line, weight = FontWeight.SemiBold, align = TextAlign.Center)
    }
}

@Composable
private fun CulinaryPreorderChoiceSheet(
    title: String,
    rows: List<CulinaryPreorderChoice>,
    windowHeight: Dp,
    colors: PreorderColors,
    onClose: () -> Unit,
    onSelect: (String) -> Unit
) {
    val query = rememberSaveable { mutableStateOf("") }
    // Title and id are joined with a space, so a query spanning both can match, and an empty query
    // keeps every row.
    val visible = rows.filter { choice ->
        "${choice.title} ${choice.id}".contains(query.value, ignoreCase = true)
    }
    // The sheet is 84% of the window height, so 800dp gives 672dp.
    PreorderSheet(height = windowHeight * 0.84f, radius = 22.dp, surface = colors.background, colors = colors, close = onClose) {
        CulinaryPreorderChoiceSheetContent(title, visible, colors, query, onSelect, onClose)
    }
}

/*
 * Content of the choice sheet: a handle, a title row with a close action, the search
 * field, and either an empty message or the list of choices.
 */
@Composable
private fun CulinaryPreorderChoiceSheetContent(
    title: String,
    choices: List<CulinaryPreorderChoice>,
    colors: PreorderColors,
    search: MutableState<String>,
    onSelected: (id: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Navigation bar padding keeps the last items above the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier
                .size(width = 38.dp, height = 4.dp)
                .background(colors.border, RoundedCornerShape(4.dp)),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 10.dp, end = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PreorderText(
                label = title,
                color = colors.title,
                size = 23,
                height = 28,
                modifier = Modifier.weight(1f),
                weight = FontWeight.Bold,
            )
            PreorderAction(
                label = stringResource(R.string.kitchen_close),
                ink = colors.calendarAccent,
                surface = Color.Transparent,
                radius = 16.dp,
                size = 17,
                line = 21,
                enabled = true,
                modifier = Modifier.heightIn(min = 20.dp),
                horizontal = 12.dp,
                vertical = 0.dp,
                onClick = onDismiss,
            )
        }
        // The search text is owned by the caller, and this sheet only writes edits back. The
        // choices are shown exactly as passed in, with no filtering here.
        PreorderChoiceSearch(
            value = search.value,
            onValueChange = { search.value = it },
            colors = colors,
        )
        // When there are no choices, the message box takes the leftover height through weight(1f),
        // so the text sits centered in the sheet instead of right under the search field.
        if (choices.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                PreorderText(
                    label = stringResource(R.string.culinary_preorder_choice_empty),
                    color = colors.secondary,
                    size = 17,
                    height = 21,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps item state tied to the choice when the list changes as the
                // search text changes. Ids must be unique here, because LazyColumn throws on
                // duplicate keys.
                items(
                    choices,
                    key = { it.id },
                ) { choice ->
                    CulinaryPreorderChoiceItem(
                        choice = choice,
                        colors = colors,
                        onSelected = onSelected,
                    )
                }
            }
        }
    }
}

/**
 * A card for one choice. Tapping anywhere on it reports the choice's id.
 */
@Composable
private fun CulinaryPreorderChoiceItem(
    choice: CulinaryPreorderChoice,
    colors: PreorderColors,
    onSelected: (id: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .clickable { onSelected(choice.id) }
            .padding(12.dp),
    ) {
        // Two minimum lines keep cards the same height whether the title takes one line or two.
        PreorderText(
            label = choice.title,
            color = colors.title,
            size = 19,
            height = 23,
            minLines = 2,
            weight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(7.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-filling weight lets long meta text shrink and wrap, so the chevron stays
                // visible, while short text keeps its natural width.
                PreorderText(
                    label = choice.id,
                    color = colors.secondary,
                    size = 15,
                    height = 18,
                    modifier = Modifier.weight(1f, fill = false),
                    minLines = 2,
                )
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_forward_solid),
                contentDescription = null,
                tint = colors.secondary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
