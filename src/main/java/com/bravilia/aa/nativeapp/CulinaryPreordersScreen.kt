package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.record
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

@Composable
fun CulinaryPreordersScreen(
    view: CulinaryPreorderView,
    session: Session,
    insets: PaddingValues,
    dark: Boolean,
    accent: Color,
    action: Color,
    model: SessionViewModel,
) {
    val colors = PreorderColors(dark, accent, action)
    // Keyed on the day, so switching days drops any open selection.
    val selectedItem: MutableState<CulinaryPreorderItem?> = remember(view.day) { mutableStateOf(null) }
    val today = culinaryDay()
    // Idle means nothing is loading and no card action is pending.
    val isIdle = !view.loading && view.cardAction == null
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts when the day changes and runs only while the screen is resumed. The first quiet
    // refresh comes 45 s after resume, not at once, and pausing cancels the wait.
    LaunchedEffect(lifecycleOwner, model, view.day) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(45_000)
                model.refreshCulinaryPreordersQuietly()
            }
        }
    }
    fun selectedItemValue(): CulinaryPreorderItem? {
        return selectedItem.value
    }

    fun setSelectedItem(item: CulinaryPreorderItem?) {
        selectedItem.value = item
    }

    val graphicsLayer = rememberGraphicsLayer()
    // A day can be added only when no editor, no card action and no selection are open.
    val canAddDay = view.editor == null && view.cardAction == null && selectedItemValue() == null
    CulinaryDaySlide(
        view,
        dayFor = { it.day },
        previousDay = shiftedCulinaryDay(view.day, -1),
        nextDay = shiftedCulinaryDay(view.day, 1),
        onDaySelected = remember(model) { model::setCulinaryPreorderDay },
        modifier = Modifier.fillMaxSize().drawWithContent {
            // Record the screen content into the layer so the card actions can reuse it
            record(graphicsLayer) { this@drawWithContent.drawContent() }
            // Recording alone draws nothing on screen, so the layer is drawn back here.
            drawLayer(graphicsLayer)
        }.background(colors.background).padding(insets),
        canAddDay = canAddDay,
    ) { currentDay ->
        dayContent(session, colors, today, model, accent, selectedItem, action, currentDay)
    }
    // The editor sheet appears only once a board is loaded.
    view.board?.let { board ->
        view.editor?.let { editor ->
            CulinaryPreorderEditorSheet(editor, model, colors)
        }
    }
    selectedItemValue()?.let { item ->
        val dismiss = remember(selectedItem) { { setSelectedItem(null) } }
        // A draft takes precedence over the saved row. A row with no draft and no version opens
        // nothing.
        item.draft?.let { draft ->
            val confirm = remember(dismiss, model, draft) { {
                onDraftConfirm(dismiss, model, draft)
            } }
            CulinaryPreorderDraftDialog(draft, colors, isIdle, dismiss, confirm)
        } ?: item.row.version?.let { version ->
            val product = item.row.product
            val readyToSend = view.cardAction == null
            val edit = remember(dismiss, model, item, version) { {
                onItemEdit(dismiss, model, item, version)
            } }
            val remove = remember(dismiss, model, item, version) { {
                onItemRemove(dismiss, model, item, version)
            } }
            CulinaryPreorderCardActions(product, colors, graphicsLayer, isIdle, readyToSend, dismiss, edit, remove)
        }
    }
}
