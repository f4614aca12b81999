/*
 * A callback that asks the model to open order history for the captured dish's id.
 */
package com.bravilia.aa.nativeapp

internal class OpenKitchenOrderHistoryAction(
    private val model: SessionViewModel,
    private val dish: KitchenDish,
) : (() -> Unit) {
    override fun invoke() {
        model.openKitchenOrderHistory(dish.id)
    }
}
