package com.bravilia.aa.nativeapp

/**
 * Combines the fixed dish id and dayScreen.day with the slot given per call.
 */
private class OpenCulinaryGalleryAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish,
    private val dayScreen: SessionScreen.Culinary
) : (CulinarySlot) -> Unit {
    override fun invoke(slot: CulinarySlot) {
        model.openCulinaryGallery(dish.id, dayScreen.day, slot)
    }
}
