/*
 * Pairs a StorefrontLiveScope with an owners map whose keys and values are strings.
 */
package com.bravilia.aa.nativeapp

internal data class StorefrontOccupancy(
    val scope: StorefrontLiveScope,
    val owners: Map<String, String>,
)
