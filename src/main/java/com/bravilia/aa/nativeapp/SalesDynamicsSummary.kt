package com.bravilia.aa.nativeapp

/**
 * The checks of one period measured against sales: each measured position's effect (strongest
 * first), summed sales per day after the checks, and how many checks could not be measured yet.
 */
data class SalesDynamicsSummary(
  val effects: List<SalesDynamicsEffect>,
  val daily: Map<String, Double>,
  val checked: Int,
  /** Checks whose after window has no sales day yet. */
  val pending: Int,
  /** Checks whose sales data does not reach far enough. */
  val insufficient: Int,
  val from: String,
  /** Last sales day counted; null when no sales are loaded. */
  val through: String?,
  /** Chart days, oldest first, ending at [through]. */
  val chartDays: List<String>,
) {
  val before: Double get() = effects.sumOf { it.before }
  val after: Double get() = effects.sumOf { it.after }
  /** Change of after against before in percent; null when nothing sold before the checks. */
  val changePercent: Double? get() = if (before > 0) (after - before) / before * 100 else null
  val selling: Int get() = effects.count { it.after > 0 }
  val dormant: Int get() = effects.count { it.dormant }
  val revived: Int get() = effects.count { it.revived }
  /** Median days from check to first sale over the positions that sold. */
  val medianFirstSale: Double?
    get() {
      val days = effects.mapNotNull { it.firstSaleDays }.sorted()
      if (days.isEmpty()) return null
      val middle = days.size / 2
      return if (days.size % 2 == 1) days[middle].toDouble() else (days[middle - 1] + days[middle]) / 2.0
    }
}
