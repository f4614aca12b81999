package com.bravilia.aa.nativeapp

/**
 * Three nullable numbers (retail, receiptCost, stock), compared by value as a data class.
 */
data class SalesDynamicsQuote(val retail:Double?,val receiptCost:Double?,val stock:Double?)
