package com.bravilia.aa.nativeapp

/**
 * Unlike the gallery action, it passes neither a day nor a slot, only the dish id.
 */
private class OpenCulinaryDayPhotosAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryDayPhotos(dish.id)
    }
}
