package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCatalogProductDetailsFlow(
    private val flow: Flow<Set<String>>,
    private val repository: StockActualizationRepository,
    private val session: Session,
    private val article: String
) : Flow<CatalogStoreDetails?> {
/**
 * Each collector subscribes to the upstream afresh, and the next upstream value waits until the
 * current details have been emitted.
 */
override suspend fun collect(collector: FlowCollector<CatalogStoreDetails?>) {
        // Each upstream emission only triggers a reload; its value is not used
        flow.collect { _ ->
            collector.emit(repository.catalogProductDetails(session, article))
        }
    }
}
