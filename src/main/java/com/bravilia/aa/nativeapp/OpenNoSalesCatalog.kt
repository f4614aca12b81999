/*
 * Selection callback that opens the no-sales history catalog at a fixed position, ignoring the
 * Boolean it receives.
 */
package com.bravilia.aa.nativeapp

internal class OpenNoSalesCatalog(
    private val model: SessionViewModel,
    private val position: NoSalesArchivePosition,
) : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") selected: Boolean) { model.openNoSalesHistoryCatalog(position) }
}
