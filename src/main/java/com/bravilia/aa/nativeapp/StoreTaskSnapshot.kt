/*
 * Pairs a scope key with a stored payload string for store tasks.
 */
package com.bravilia.aa.nativeapp

data class StoreTaskSnapshot(
    val scope: String,
    val payload: String,
)
