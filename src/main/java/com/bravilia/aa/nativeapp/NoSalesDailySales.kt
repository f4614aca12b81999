/*
 * Groups the report days with nested quantity maps; the other-store quantities default to empty.
 */
package com.bravilia.aa.nativeapp

data class NoSalesDailySales(
    val days: List<ReportSaleDay>,
    val quantities: Map<String, Map<String, Double>>,
    val otherStoresByProduct: Map<String, Map<String, Map<String, Double>>> = emptyMap()
)
