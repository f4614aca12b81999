/*
 * A zero-argument callback that calls the model's refreshCulinary() on each invocation.
 */
package com.bravilia.aa.nativeapp

private class RefreshCulinaryOnSlotAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.refreshCulinary()
    }
}
