/*
 * Bundles availability, base, current and optional exported values with a rule.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class CulinaryMeanPeriod(
    val available: Boolean,
    val base: BigDecimal?,
    val current: BigDecimal?,
    val rule: CulinaryMeanRule?,
    val exported: BigDecimal? = null,
)
