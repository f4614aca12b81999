/*
 * Renders the kitchen screen from a SessionScreen.Kitchen snapshot and sends every user action to
 * SessionViewModel instead of changing state locally. The header calls closeKitchen,
 * openKitchenWeightHistory and loadKitchen. The day slide builds each page's slot data here and
 * hands it to kitchenListItems. The overlays are composed after the column, and each appears only
 * while its field on kitchen is non-null, so the model opens and closes them by setting or
 * clearing those fields.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Screen content: header with back, weight history and refresh actions, the day slides
// with the kitchen plan list, and the dialogs opened from it.
@Composable
internal fun KitchenScreenContent(
    colors: KitchenColors,
    values: PaddingValues,
    kitchen: SessionScreen.Kitchen,
    model: SessionViewModel,
    locale: String,
    today: String,
    access: State<CulinaryAccess>
) {
    // Background comes before padding, so the colour also fills the inset area while the content
    // stays inside values.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(values),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = stringResource(R.string.kitchen),
                modifier = Modifier.align(Alignment.Center),
                color = colors.ink,
                fontSize = with(LocalDensity.current) { 18.dp.toSp() },
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                KitchenIcon('\uf3cf', stringResource(R.string.back), colors.accent, { model.closeKitchen() })
            }
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                val plan = kitchen.plan
                // While no plan has loaded, or the plan reports no weight changes, the history
                // action is hidden, and the refresh action sits alone at the end.
                if (plan != null && plan.weightChanges) {
                    KitchenIcon('\uf4be', stringResource(R.string.kitchen_weight_history), colors.accent, { model.openKitchenWeightHistory() })
                }
                KitchenIcon(
                    symbol = '\uf49a',
                    label = stringResource(R.string.kitchen_refresh),
                    color = colors.accent,
                    onClick = { model.loadKitchen() },
                    busy = kitchen.loading,
                )
            }
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            // The previous day is computed once so that the slide's previous neighbour and the
            // value given to onKitchenDaySelected are always the same; orEmpty turns a missing
            // previous day into a string.
            val previousDay = shiftedCulinaryDay(kitchen.day, -1)
            CulinaryDaySlide(
                page = kitchen,
                date = { it.day },
                previous = previousDay,
                next = shiftedCulinaryDay(kitchen.day, 1),
                select = { onKitchenDaySelected(model, previousDay.orEmpty(), it) },
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize(),
                swipeEnabled = kitchen.showsKitchenPlan
            ) { dayScreen ->
                val listState = rememberLazyListState()
                val period = dayScreen.period
                // The selection is remembered per period ordinal, so switching period clears every
                // selected id, while re-renders within one period keep it.
                val selected: MutableState<Set<String>> = remember(period.ordinal) {
                    mutableStateOf(emptySet<String>())
                }
                val plan = dayScreen.plan
                // The result is null when there is no plan or no slot for the period, and every
                // later value falls back to empty in that case.
                val slot = plan?.slots?.get(dayScreen.period)
                val preorders = slot?.preorders
                // Preorders are grouped by product; for example, preorders for products A, A and B
                // give A mapped to two orders and B to one, and a missing slot gives an empty map.
                val groups = preorders.orEmpty().groupBy { it.product }
                // The lambda captures the page's dayScreen, so a shipment plan opens for the day
                // being rendered, which can differ from kitchen.day during a slide.
                val openShipment: (KitchenShipment, List<KitchenOrder>) -> Unit = { row, orders ->
                    openKitchenShipmentPlan(model, dayScreen, row, orders)
                }
                val dishes = slot?.dishes ?: emptyList()
                // A set of dish ids gives kitchenListItems quick membership checks, and duplicate
                // ids collapse.
                val dishIds = dishes.mapTo(HashSet()) { it.id }
                // Status text shown above the list when the slot cannot be displayed normally
                val message = when {
                    // The branch order matters. A failure wins over loading, so a failed refresh
                    // that still has a slot shows the cached notice. A present slot whose ready
                    // flag is not true shows unplanned even while loading, and a missing slot that
                    // is neither loading nor failed also falls to unplanned.
                    dayScreen.failed && slot == null -> R.string.kitchen_unavailable
                    dayScreen.failed -> R.string.kitchen_cached
                    dayScreen.loading && slot == null -> R.string.kitchen_loading
                    slot?.ready != true -> R.string.kitchen_unplanned
                    else -> null
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)
                ) {
                    kitchenListItems(message, dishes, groups, dayScreen, colors, model, openShipment, selected, access, dishIds)
                }
            }
        }
    }
    // The dialogs below use kitchen.day and kitchen.period rather than a slide page's values, so
    // they follow the screen's current day.
    val weightEditor = kitchen.weightEditor
    if (weightEditor != null) {
        KitchenWeightDialog(kitchen.day, kitchen.period, weightEditor, colors, model)
    }
    val weightHistory = kitchen.weightHistory
    if (weightHistory != null) {
        val day = kitchen.day
        KitchenHistorySheet(day, weightHistory, colors, { model.closeKitchenWeightHistory() })
    }
    val orderHistory = kitchen.orderHistory
    if (orderHistory != null) {
        KitchenOrderHistoryDialog(orderHistory, colors, { model.closeKitchenOrderHistory() })
    }
    // The null branch keeps this when exhaustive over the nullable modal type and draws nothing.
    when (val planModal = kitchen.planModal) {
        KitchenPlanModal.DatePicker -> {
            val day = kitchen.day
            CulinaryDateSheet(
                selectedDay = day,
                background = colors.surface,
                foreground = colors.ink,
                accent = colors.accent,
                close = { model.closeKitchenPlanModal() },
                select = { it -> model.closeKitchenPlanModal(it) }
            )
        }
        is KitchenPlanModal.Shipment -> {
            val row = planModal.row
            val orders = planModal.orders
            KitchenShipmentDetails(row, orders, colors, { model.closeKitchenPlanModal() })
        }
        null -> {}
    }
}
