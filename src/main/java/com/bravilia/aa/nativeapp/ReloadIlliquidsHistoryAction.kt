/*
 * Wraps the view model's illiquids history reload as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class ReloadIlliquidsHistoryAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.reloadIlliquidsHistory()
    }
}
