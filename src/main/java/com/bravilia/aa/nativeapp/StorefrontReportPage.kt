/*
 * Wraps one storefront report, which may be null.
 */
package com.bravilia.aa.nativeapp

data class StorefrontReportPage(
    val report: StorefrontReport?,
)
