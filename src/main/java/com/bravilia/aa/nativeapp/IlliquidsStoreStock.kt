/*
 * Stock, stock days, status and price of an article in one store; every field except article and
 * store may be null.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsStoreStock(
    val article: String,
    val store: String,
    val stock: Double?,
    val stockDays: Double?,
    val status: String?,
    val price: Double?
)
