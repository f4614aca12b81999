package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogProductDetailsCollector(
    private val delegate: FlowCollector<CatalogStoreDetails?>,
    private val viewModel: SessionViewModel,
    private val product: CatalogProduct,
    private val session: Session,
) : FlowCollector<CatalogStoreDetails?> {
    override suspend fun emit(value: CatalogStoreDetails?) {
        // The home is looked up on every emission, so a session switch affects the next value.
        val home = viewModel.catalogDetailHome(product.id)
        // Details from a session that is no longer shown are replaced by null.
        delegate.emit(if (home?.session !== session) null else value)
    }
}
