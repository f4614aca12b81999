/*
 * Zero-argument callback that asks the session model to toggle the no-sales history sold flag.
 */
package com.bravilia.aa.nativeapp

private class ToggleNoSalesHistorySold(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() { model.toggleNoSalesHistorySold() }
}
