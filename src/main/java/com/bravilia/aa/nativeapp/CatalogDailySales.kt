/*
 * Pairs a list of sale days with per-store maps of string keys to doubles.
 */
package com.bravilia.aa.nativeapp

data class CatalogDailySales(
    val days: List<ReportSaleDay>,
    val byStore: Map<String, Map<String, Double>>,
)
