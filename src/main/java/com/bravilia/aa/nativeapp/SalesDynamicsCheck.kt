/*
 * Groups one sales dynamics entry: its position, day, name, manager and archived report.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsCheck(
  val position: SalesDynamicsPosition,
  val day: String,
  val name: String,
  val manager: String,
  val report: ArchivedReport,
)
