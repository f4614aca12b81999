/*
 * Reads the scope's stamp, works out which of the three base columns it marks as included but the
 * caller now excludes, resets only those columns, then writes back a stamp copy with those flags
 * set to false.
 */
package com.bravilia.aa.nativeapp

// Clears base values the stamp marks as included when the caller no longer wants them.
internal suspend fun clearIncludedBases(
    catalog: ProductCatalog,
    scope: String,
    includeBasePrice: Boolean,
    includeBaseQuantity: Boolean,
    includeBaseMinimum: Boolean,
) {
    // With no stamp, nothing is known to be included, so the function returns without touching
    // products.
    val current = catalog.dao.stamp(scope) ?: return
    // Only a flag that is exactly true counts as included, so a null flag never triggers a reset.
    val clearPrice = !includeBasePrice && current.priceIncluded == true
    val clearQuantity = !includeBaseQuantity && current.quantityIncluded == true
    val clearMinimum = !includeBaseMinimum && current.minimumIncluded == true
    if (clearPrice) catalog.dao.clearBasePrices(scope)
    if (clearQuantity) catalog.dao.clearBaseQuantities(scope)
    if (clearMinimum) catalog.dao.clearBaseMinimums(scope)
    // The stamp is rewritten only when some column was reset. If all three flags are requested, or
    // the stamp marks none as included, nothing is written.
    if (clearPrice || clearQuantity || clearMinimum) catalog.dao.writeStamp(
        current.copy(
            priceIncluded = if (clearPrice) false else current.priceIncluded,
            quantityIncluded = if (clearQuantity) false else current.quantityIncluded,
            minimumIncluded = if (clearMinimum) false else current.minimumIncluded,
        ),
    )
}
