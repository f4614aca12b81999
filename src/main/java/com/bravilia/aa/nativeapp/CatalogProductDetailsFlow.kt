/*
 * Loads a product's details, emits them only when the cached home entry belongs to this session,
 * starts a home sync unless offline, then collects live updates through
 * CatalogProductDetailsCollector.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun catalogProductDetailsFlow(scope: CoroutineScope, model: SessionViewModel, session: Session, product: CatalogProduct, collector: FlowCollector<CatalogStoreDetails?>, home: SessionScreen.Home) {
    val fresh = model.stock.catalogProductDetails(session, product.id)
    val cache = model.catalogDetailHome(product.id)
    // The check is by identity, so a cache entry from another session object makes the first
    // emission null.
    collector.emit(if (cache?.session === session) fresh else null)
    if (!home.offline) scope.launch { catalogDetailHomeSync(model, session) }
    model.stock.observeCatalogProductDetails(session, product.id).collect(CatalogProductDetailsCollector(collector, model, product, session))
}
