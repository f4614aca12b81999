/*
 * Immutable record of one storefront item, with nullable status and cluster.
 */
package com.bravilia.aa.nativeapp

data class StorefrontItem(
    val article: String,
    val name: String,
    val barcode: String,
    val faces: Long,
    val price: Double,
    val status: String?,
    val cluster: String?,
)
