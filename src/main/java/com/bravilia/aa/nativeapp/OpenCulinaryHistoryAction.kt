package com.bravilia.aa.nativeapp

/**
 * Forwards only the dish id, with no slot or day.
 */
private class OpenCulinaryHistoryAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryHistory(dish.id)
    }
}
