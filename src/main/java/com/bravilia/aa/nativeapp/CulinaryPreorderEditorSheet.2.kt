package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

@Composable
fun CulinaryPreorderEditorSheet(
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
        cornerRadius = 22.dp,
        background = background,
        colors = colors,
        onClose = close,
    ) {
        PreorderSheetContent(
            topPadding = status,
            editor = editor,
            colors = colors,
            boardReady = boardReady,
            action = action,
            model = model,
            selectedStore = selectedStore,
            selectedDish = selectedDish,
            deliveryDay = deliveryDay,
            selectedTime = selectedTime,
            weight = weight,
            note = note,
            notSaving = notSaving,
            onClose = close,
            hasBase = hasBase,
            stores = stores,
            storeSheetVisible = storeSheetVisible,
            catalog = catalog,
            dishSheetVisible = dishSheetVisible,
            dateSheetVisible = dateSheetVisible,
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
            select = {
                model.updateCulinaryPreorderTime(selectedTime.value)
                dateSheetVisible.value = false
            },
        )
    }
    if (storeSheetVisible.value) {
        // Choices are built from the store map, so each entry's key is what gets stored as the
        // selection.
        CulinaryPreorderChoiceSheet(
            title = stringResource(R.string.store),
            choices = stores.map { com.bravilia.aa.nativeapp.CulinaryPreorderChoice(it.key, it.value) },
            height = screenHeight,
            colors = colors,
            onDismiss = { storeSheetVisible.value = false },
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
            choices = catalog.map { com.bravilia.aa.nativeapp.CulinaryPreorderChoice(it.id, it.name) },
            height = screenHeight,
            colors = colors,
            onDismiss = { dishSheetVisible.value = false },
            onSelect = {
                selectedDish.value = it
                dishSheetVisible.value = false
            },
        )
    }
}
