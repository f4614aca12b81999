/*
 * Holds one cached payload for a scope, store, front and kind, plus its read time.
 */
package com.bravilia.aa.nativeapp

data class CachedStorefront(
    val scope: String,
    val store: String,
    val front: String,
    val kind: String,
    val payload: String,
    val readAt: Long,
)
