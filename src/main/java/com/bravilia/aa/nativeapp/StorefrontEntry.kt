/*
 * Holds one storefront record; nullable fields may be absent, and layout, sortOrder and manual
 * default to null, 0 and false.
 */
package com.bravilia.aa.nativeapp

data class StorefrontEntry(
    val id: String,
    val name: String,
    val description: String?,
    val articles: Int?,
    val faces: Long?,
    val revenue: Double?,
    val author: String?,
    val recordedAt: String?,
    val hasPhoto: Boolean,
    val layout: String? = null,
    val sortOrder: Int = 0,
    val manual: Boolean = false,
)
