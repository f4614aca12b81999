/*
 * Wraps the model's kitchen-close call as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class CloseKitchenAction(
    private val model: SessionViewModel,
) : (() -> Unit) {
    override fun invoke() {
        model.closeKitchen()
    }
}
