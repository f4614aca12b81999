/*
 * Pairs an organization with a user id, the two values PushDestination.matches checks.
 */
package com.bravilia.aa.nativeapp

internal data class PushAccount(
    val organization: String,
    val userId: String,
)
