package com.bravilia.aa.nativeapp

/**
 * The dish and the slot are both fixed at construction, so each slot needs its own instance.
 */
private class OpenCulinaryShipmentAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish,
    private val slot: CulinarySlot
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryShipment(dish.id, slot)
    }
}
