/*
 * Pairs a product with a store as one value compared by value equality.
 */
package com.bravilia.aa.nativeapp

data class CulinaryDishScope(
    val product: String,
    val store: String
)
