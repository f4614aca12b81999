@file:JvmName("CatalogPriceComparisonKt")

package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs

/** Formats cents as a decimal amount with a comma as decimal separator. */
fun catalogPriceMoney(cents: Long): String =
    BigDecimal.valueOf(cents, 2).toPlainString().replace('.', ',')

/** Formats the absolute percentage with one decimal place and a comma as decimal separator. */
fun catalogPricePercent(percent: Double): String =
    String.format(Locale.ROOT, "%.1f", abs(percent)).replace('.', ',')
