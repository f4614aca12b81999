/*
 * Holds one check's before and after sales sums over equal windows, and whether it revived.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsEffect(
  val check: SalesDynamicsCheck,
  val days: Int,
  val before: Double,
  val after: Double,
  val dormant: Boolean,
  val firstSaleDays: Int?,
) {
  val revived: Boolean get() = dormant && after > 0
}
