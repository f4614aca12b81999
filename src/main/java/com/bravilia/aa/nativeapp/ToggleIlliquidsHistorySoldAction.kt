/*
 * Wraps the view model's illiquids history sold toggle as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class ToggleIlliquidsHistorySoldAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleIlliquidsHistorySold()
    }
}
