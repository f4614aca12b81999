/*
 * Carries an optional list of weight-change rows and an Int error, both null by default.
 */
package com.bravilia.aa.nativeapp

data class KitchenWeightHistory(
  val rows: List<KitchenWeightChange>? = null,
  val error: Int? = null,
)
