/*
 * Wraps the view model's instruction-advance call as a no-argument callback object.
 */
package com.bravilia.aa.nativeapp

private class AdvanceInstructionStep(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.advanceInstructionStep()
    }
}
