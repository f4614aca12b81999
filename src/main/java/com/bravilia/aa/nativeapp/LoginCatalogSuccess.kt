/*
 * Data class holding the products count and durationMs of a successful login catalog run.
 */
package com.bravilia.aa.nativeapp

data class LoginCatalogSuccess(
    val products: Int,
    val durationMs: Long,
)
