package com.bravilia.aa.nativeapp

/** One sales day key with its weekday. */
internal data class ReportSaleDay(val key: String, val weekday: Int)
