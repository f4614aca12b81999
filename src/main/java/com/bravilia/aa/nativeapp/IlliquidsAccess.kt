/*
 * Plain data holder where canEdit defaults to false and averagedPrice to null when not given.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsAccess(
    val scope: String,
    val acrossStores: Boolean,
    val indexed: Boolean,
    val coveredStores: String?,
    val canEdit: Boolean = false,
    val averagedPrice: Boolean? = null,
)
