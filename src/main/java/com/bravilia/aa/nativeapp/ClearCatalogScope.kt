/*
 * Deletes every product row for the scope, then its stamp row.
 */
package com.bravilia.aa.nativeapp

internal suspend fun clearCatalogScope(catalog: ProductCatalog, scope: String) {
    catalog.dao.clearProducts(scope)
    catalog.dao.clearStamp(scope)
}
