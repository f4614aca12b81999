package com.bravilia.aa.nativeapp

// One item's id with its base price.
data class CatalogBasePrice(val id: String, val basePrice: Double)
