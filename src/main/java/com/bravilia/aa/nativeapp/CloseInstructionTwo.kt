/*
 * Exposes the view model's close-instruction call as a no-argument function value.
 */
package com.bravilia.aa.nativeapp

private class CloseInstructionTwo(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeInstruction()
    }
}
