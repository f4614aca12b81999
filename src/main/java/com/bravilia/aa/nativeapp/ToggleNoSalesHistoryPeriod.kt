/*
 * Zero-argument callback that asks the session model to toggle the no-sales history period.
 */
package com.bravilia.aa.nativeapp

private class ToggleNoSalesHistoryPeriod(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() { model.toggleNoSalesHistoryPeriod() }
}
