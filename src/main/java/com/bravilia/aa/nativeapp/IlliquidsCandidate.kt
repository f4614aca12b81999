/*
 * Plain data holder for one store and article under a scope, with every numeric figure and the
 * status nullable.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsCandidate(
    val scope: String,
    val store: String,
    val article: String,
    val networkSsr: String?,
    val stock: Double?,
    val price: Double?,
    val storeSsr: Double?,
    val stockDays: Double?,
    val status: String?,
)
