/*
 * Wraps the model's kitchen refresh call as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class RefreshKitchenAction(
    private val model: SessionViewModel,
) : (() -> Unit) {
    override fun invoke() {
        model.refreshKitchen()
    }
}
