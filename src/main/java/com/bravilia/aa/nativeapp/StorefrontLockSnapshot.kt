package com.bravilia.aa.nativeapp

/**
 * Lock state at one moment: a scoped flag plus owners keyed by string.
 */
private data class StorefrontLockSnapshot(
    val scoped: Boolean,
    val owners: Map<String, String>,
)
