/*
 * Names a scope and store with an optional generation string.
 */
package com.bravilia.aa.nativeapp

data class NoSalesProductIndex(
    val scope: String,
    val store: String,
    val generation: String?,
)
