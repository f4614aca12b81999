/*
 * Wraps the model's closeKitchenWeights call as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class CloseKitchenWeightsAction(
    private val model: SessionViewModel,
) : (() -> Unit) {
    override fun invoke() {
        model.closeKitchenWeights()
    }
}
