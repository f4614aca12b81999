/*
 * Wraps the view model's illiquids history period toggle as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class ToggleIlliquidsHistoryPeriodAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleIlliquidsHistoryPeriod()
    }
}
