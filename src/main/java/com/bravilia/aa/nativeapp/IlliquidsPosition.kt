/*
 * Record for one article in one store; barcode, stock, price and check are nullable, and pending,
 * unit, storeSsr, stockChart and the receipt fields default to null or empty.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsPosition(
    val store: String,
    val article: String,
    val name: String,
    val barcode: String?,
    val networkSsr: String?,
    val stock: Double?,
    val price: Double?,
    val check: IlliquidsCheck?,
    val pending: IlliquidsDraft? = null,
    val unit: String? = null,
    val storeSsr: Double? = null,
    val stockChart: List<IlliquidsStoreStock> = emptyList(),
    val receiptDate: String? = null,
    val receiptQuantity: Double? = null
)
