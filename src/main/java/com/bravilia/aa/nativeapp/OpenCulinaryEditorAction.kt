package com.bravilia.aa.nativeapp

/**
 * The dish is fixed at construction and the slot arrives per call; only the dish id is passed on.
 */
private class OpenCulinaryEditorAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : (CulinarySlot) -> Unit {
    override fun invoke(slot: CulinarySlot) {
        model.openCulinaryEditor(dish.id, slot)
    }
}
