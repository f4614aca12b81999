/*
 * Immutable edit state for one dish's weight, with the change, sending flag, error and attempted
 * request.
 */
package com.bravilia.aa.nativeapp

data class KitchenWeightEditor(
  val id: String,
  val dish: KitchenDish,
  val change: KitchenWeightChange?,
  val mutable: Boolean,
  val sending: Boolean = false,
  val error: Int? = null,
  val attempted: KitchenWeightRequest? = null,
)
