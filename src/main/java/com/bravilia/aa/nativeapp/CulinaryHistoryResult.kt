/*
 * Carries one history page with flags for cache fallback and access denial.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryHistoryResult(
    val page: CulinaryHistoryPage?, val offline: Boolean = false, val denied: Boolean = false
)
