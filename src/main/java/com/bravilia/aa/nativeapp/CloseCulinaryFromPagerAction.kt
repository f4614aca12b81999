/*
 * Same adapter as CloseCulinaryAction: calling it runs SessionViewModel.closeCulinary.
 */
package com.bravilia.aa.nativeapp

private class CloseCulinaryFromPagerAction(
    val viewModel: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeCulinary()
    }
}
