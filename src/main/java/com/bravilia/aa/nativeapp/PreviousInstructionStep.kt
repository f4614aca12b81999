/*
 * Exposes the view model's previous-instruction-step call as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class PreviousInstructionStep(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.previousInstructionStep()
    }
}
