/*
 * A callback that opens kitchen weight history on the model, with no dish argument.
 */
package com.bravilia.aa.nativeapp

private class OpenKitchenWeightHistoryAction(
    private val model: SessionViewModel,
) : (() -> Unit) {
    override fun invoke() {
        model.openKitchenWeightHistory()
    }
}
