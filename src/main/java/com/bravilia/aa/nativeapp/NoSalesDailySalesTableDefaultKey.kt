/*
 * A function that ignores its argument and always returns null.
 */
package com.bravilia.aa.nativeapp

private val NoSalesDailySalesTableDefaultKey: (Any?) -> Any? = { null }
