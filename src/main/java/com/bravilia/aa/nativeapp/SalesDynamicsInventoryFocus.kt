/*
 * Pairs a sales effect with the cost value of its unsold stock.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsInventoryFocus(val effect: SalesDynamicsEffect, val value: Double)
