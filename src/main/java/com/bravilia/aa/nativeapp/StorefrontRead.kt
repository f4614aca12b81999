/*
 * Pairs a read value with flags describing how it was obtained or blocked.
 */
package com.bravilia.aa.nativeapp

data class StorefrontRead<T>(
    val value: T,
    val offline: Boolean = false,
    val denied: Boolean = false,
    val fromCache: Boolean = false,
    val recoveredFromFlutter: Boolean = false,
)
