/*
 * Renders one dish as a KitchenDishCard and decides, per dish, which tap callbacks exist and which
 * trial data is shown. The weight callback exists only when the model allows opening the weight
 * view for this screen and dish. The order-history callback exists only when the dish's order
 * history changed. Otherwise each of these callbacks is null. The expand callback toggles the dish
 * id in the shared expanded set, and that set also decides whether this card renders expanded.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Body of one dish row in a lazy list.
 */
@Composable
internal fun KitchenItemContent(
    dish: KitchenDish,
    model: SessionViewModel,
    dayScreen: SessionScreen.Kitchen,
    orderGroups: Map<String, List<KitchenOrder>>,
    colors: KitchenColors,
    openShipment: (KitchenShipment, List<KitchenOrder>) -> Unit,
    expanded: MutableState<Set<String>>,
    accessDelegate: State<CulinaryAccess>,
) {
        val canOpenKitchenWeight = model.canOpenKitchenWeight(dayScreen, dish)
        // Callback objects are remembered per model and dish, so recomposition reuses one instance
        // until either input changes.
        val openKitchenWeight = if (canOpenKitchenWeight) {
            remember(model, dish) { OpenKitchenWeightAction(model, dish) }
        } else {
            null
        }
        val openOrderHistory = if (dish.orderHistoryChanged) {
            remember(model, dish) { OpenKitchenOrderHistoryAction(model, dish) }
        } else {
            null
        }
        // Reading access through the State delegate during composition makes this row recompose
        // when access changes.
        val screenUiState by accessDelegate
        // A dish with no entry in orderGroups gets an empty order list.
        KitchenDishCard(
            dish.id,
            dish.name,
            // Without trial view access the two trial fields are cleared.
            if (screenUiState.viewTrial) dish else dish.copy(trial = null, trialStores = null),
            orderGroups[dish.id].orEmpty(),
            dish.id in expanded.value,
            colors,
            openKitchenWeight,
            openOrderHistory,
            openShipment,
            remember(expanded, dish) { ToggleDishExpandedAction(dish, expanded) },
        )
}
