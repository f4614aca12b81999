/*
 * A no-argument callback that also calls closeKitchenWeights on the model.
 */
package com.bravilia.aa.nativeapp

private class CloseKitchenWeightsSecondAction(
    private val model: SessionViewModel,
) : (() -> Unit) {
    override fun invoke() {
        model.closeKitchenWeights()
    }
}
