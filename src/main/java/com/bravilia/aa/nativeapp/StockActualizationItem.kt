/*
 * Holds one product's stock actualization figures; totalStock is always present, while the other
 * figures may be null.
 */
package com.bravilia.aa.nativeapp

data class StockActualizationItem(
    val product: CatalogProduct,
    val report: String?,
    val stock: Double?,
    val price: Double?,
    val assignedPrice: Double?,
    val ssr: Double?,
    val stockDays: Double?,
    val totalStock: Double,
    val averageSsr: Double?,
    val averageDays: Double?,
)
