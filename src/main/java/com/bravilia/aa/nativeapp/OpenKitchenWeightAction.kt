/*
 * A callback that asks the model to open the weight view for the captured dish's id.
 */
package com.bravilia.aa.nativeapp

internal class OpenKitchenWeightAction(
    private val model: SessionViewModel,
    private val dish: KitchenDish,
) : (() -> Unit) {
    override fun invoke() {
        model.openKitchenWeight(dish.id)
    }
}
