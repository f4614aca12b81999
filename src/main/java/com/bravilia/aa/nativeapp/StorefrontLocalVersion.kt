/*
 * Records one locally saved payload for a storefront; syncedAt stays null until set.
 */
package com.bravilia.aa.nativeapp

data class StorefrontLocalVersion(
    val scope: String,
    val store: String,
    val front: String,
    val id: String,
    val savedAt: Long,
    val payload: String,
    val syncedAt: Long? = null
)
