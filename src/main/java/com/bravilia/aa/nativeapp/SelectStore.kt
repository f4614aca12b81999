/*
 * Zero-argument callback that selects the bound store, by its code, in no-sales history.
 */
package com.bravilia.aa.nativeapp

internal class SelectStore(
    private val model: SessionViewModel,
    private val store: NoSalesArchiveStore,
) : () -> Unit {
    override fun invoke() { model.selectNoSalesHistoryStore(store.code) }
}
