/*
 * Filter callback that selects the bound store in no-sales history together with the filter it
 * receives.
 */
package com.bravilia.aa.nativeapp

internal class SelectStoreFilter(
    private val store: NoSalesArchiveStore,
    private val model: SessionViewModel,
) : (IlliquidsFilter) -> Unit {
    override fun invoke(filter: IlliquidsFilter) { model.selectNoSalesHistoryStore(store.code, filter) }
}
