/*
 * Describes one platform organization; only databaseName may be null.
 */
package com.bravilia.aa.nativeapp

data class PlatformOrganization(
    val code: String,
    val title: String,
    val databaseName: String?,
    val active: Boolean,
    val id: Long,
)
