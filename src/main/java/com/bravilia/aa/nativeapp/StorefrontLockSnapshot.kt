/*
 * Immutable pairing of a scoped flag with a string-keyed map of owners.
 */
package com.bravilia.aa.nativeapp

internal data class StorefrontLockSnapshot(
    val scoped: Boolean,
    val owners: Map<String, String>,
)
