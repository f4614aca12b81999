/*
 * Holds one cached payload for a scope and day, plus its fetch time.
 */
package com.bravilia.aa.nativeapp

data class CachedKitchenPlan(val scope: String, val day: String, val payload: String, val fetchedAt: Long)
