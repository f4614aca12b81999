/*
 * Holds optional lower and upper numeric bounds for a filter.
 */
package com.bravilia.aa.nativeapp

data class CatalogRange(val minimum: Double?, val maximum: Double?) {
    /**
     * True when at least one bound is set.
     */
    val active: Boolean get() = minimum != null || maximum != null
}
