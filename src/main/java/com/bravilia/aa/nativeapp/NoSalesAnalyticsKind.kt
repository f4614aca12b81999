/*
 * Freshness states that NoSalesAnalyticsStatus.resolve assigns to analytics data.
 */
package com.bravilia.aa.nativeapp

enum class NoSalesAnalyticsKind { NotSynced, Current, Preparing, Stale }
