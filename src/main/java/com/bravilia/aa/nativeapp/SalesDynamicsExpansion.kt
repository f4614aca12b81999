/*
 * Groups four boolean flags, each false unless set.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsExpansion(
  val stock: Boolean = false,
  val stores: Boolean = false,
  val examples: Boolean = false,
  val chart: Boolean = false,
)
