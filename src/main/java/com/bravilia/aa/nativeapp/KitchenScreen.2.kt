/*
 * Wires the kitchen screen to SessionViewModel: day picks become one-day steps, shipment taps open
 * a plan modal, and kitchenListItems fills a lazy list. The groups map feeds each dish row and
 * also becomes its own rows after the excluded keys are removed, while selected and extraState are
 * shared by all rows.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Choosing the previous day's label steps back one day, any other label steps forward.
internal fun onKitchenDaySelected(model: SessionViewModel, previousDay: String, day: String) {
    // With previousDay "Mon", choosing "Mon" passes -1, and any other label passes 1.
    model.stepKitchenDay(if (day == previousDay) -1 else 1)
}

internal fun openKitchenShipmentPlan(
    model: SessionViewModel,
    kitchen: SessionScreen.Kitchen,
    shipment: KitchenShipment,
    orders: List<KitchenOrder>,
) {
    // The modal is tied to the kitchen's current day and period, and it carries the shipment
    // together with its orders.
    model.openKitchenPlanModal(kitchen.day, kitchen.period, KitchenPlanModal.Shipment(shipment, orders))
}

// Date header, optional page header, the dishes keyed by id, then every group not excluded keyed by its key.
internal fun LazyListScope.kitchenListItems(
    headerRes: Int?,
    list: List<KitchenDish>,
    groups: Map<String, List<KitchenOrder>>,
    kitchen: SessionScreen.Kitchen,
    colors: KitchenColors,
    model: SessionViewModel,
    callback: (KitchenShipment, List<KitchenOrder>) -> Unit,
    selected: MutableState<Set<String>>,
    extraState: State<CulinaryAccess>,
    excluded: HashSet<String>,
) {
    item {
        KitchenDatePeriod(kitchen, colors, model)
    }
    // A null resource id skips this row, so the dishes follow the date row directly.
    if (headerRes != null) {
        item {
            Box(
                modifier = Modifier.padding(top = 12.dp).fillMaxWidth().kitchenPanel(colors).padding(18.dp),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false,
            ) {
                Text(
                    text = stringResource(headerRes),
                    color = colors.secondary,
                    fontSize = 16.sp,
                )
            }
        }
    }
    // Dish ids and group keys share one key space in the list, and a duplicate key fails at
    // runtime.
    items(list, key = { it.id }) { dish ->
        KitchenItemContent(dish, model, kitchen, groups, colors, callback, selected, extraState)
    }
    // With groups A and B and excluded {B}, only A becomes a row.
    val visibleGroups = groups.entries.filter { !excluded.contains(it.key) }
    // Keys are looked up by index in visibleGroups, so both must come from the same filtered list.
    items(visibleGroups.size, key = { visibleGroups[it].key }, itemContent = kitchenDishItemContent(visibleGroups, colors, callback, selected))
}
