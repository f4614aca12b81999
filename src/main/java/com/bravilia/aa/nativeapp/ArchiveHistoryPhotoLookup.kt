/*
 * Looks up a catalog product by key for one archive entry through the session model.
 */
package com.bravilia.aa.nativeapp

internal class ArchiveHistoryPhotoLookup(
    private val model: SessionViewModel,
    private val entry: NoSalesArchivePosition,
) : suspend (String) -> CatalogProduct? {
    override suspend fun invoke(productKey: String): CatalogProduct? =
        model.lookupNoSalesHistoryPhotoProduct(entry, productKey)
}
