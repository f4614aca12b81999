/*
 * Pairs a read outcome with a snapshot that defaults to null.
 */
package com.bravilia.aa.nativeapp

data class CulinaryRefresh(
    val result: CulinaryReadResult,
    val live: CulinarySnapshot? = null,
)
