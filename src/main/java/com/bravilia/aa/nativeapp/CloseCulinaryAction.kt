/*
 * Wraps SessionViewModel.closeCulinary as a no-argument function object that can be passed as a
 * callback.
 */
package com.bravilia.aa.nativeapp

private class CloseCulinaryAction(
    val viewModel: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeCulinary()
    }
}
