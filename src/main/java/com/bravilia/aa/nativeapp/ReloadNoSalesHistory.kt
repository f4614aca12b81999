/*
 * Zero-argument callback that asks the session model to reload no-sales history.
 */
package com.bravilia.aa.nativeapp

private class ReloadNoSalesHistory(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() { model.reloadNoSalesHistory() }
}
