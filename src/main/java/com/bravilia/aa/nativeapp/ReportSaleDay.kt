package com.bravilia.aa.nativeapp

/** One sales day key with its weekday. */
data class ReportSaleDay(val key: String, val weekday: Int)
