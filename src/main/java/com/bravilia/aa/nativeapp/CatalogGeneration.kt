/*
 * Pairs an optional file date string with an importing-in-progress flag.
 */
package com.bravilia.aa.nativeapp

data class CatalogGeneration(
    val fileDate: String?,
    val importing: Boolean,
)
