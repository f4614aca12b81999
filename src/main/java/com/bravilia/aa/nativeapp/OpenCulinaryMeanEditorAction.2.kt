/*
 * Captures a dish and a day screen; when invoked, it passes the dish id and the screen's current
 * store to openCulinaryMeanEditor.
 */
package com.bravilia.aa.nativeapp

private class OpenCulinaryMeanEditorAction(
    private val model: SessionViewModel,
    private val dish: CulinaryDish,
    private val dayScreen: SessionScreen.Culinary
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryMeanEditor(dish.id, dayScreen.store)
    }
}
