/*
 * Records a catalog sync's scope, generation, time and optional inclusion flags.
 */
package com.bravilia.aa.nativeapp

data class CatalogStamp(val scope: String, val generation: String?, val synchronizedAt: Long, val priceIncluded: Boolean? = null, val quantityIncluded: Boolean? = null, val minimumIncluded: Boolean? = null)
