/*
 * Holds an optional plan result, an Int error and a denied flag, all empty by default.
 */
package com.bravilia.aa.nativeapp

data class KitchenWeightReceipt(
  val plan: KitchenPlanResult? = null,
  val error: Int? = null,
  val denied: Boolean = false,
)
