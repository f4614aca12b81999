/*
 * Holds an account's organization, id and username as one record compared by value.
 */
package com.bravilia.aa.nativeapp

internal data class AnalyticsAccount(
    val organization: String,
    val id: String,
    val username: String,
)
