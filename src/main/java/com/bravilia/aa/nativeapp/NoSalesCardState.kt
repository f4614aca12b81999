/*
 * Five card states; ordinal and compareTo follow this declaration order.
 */
package com.bravilia.aa.nativeapp

enum class NoSalesCardState {
    Unchecked,
    Checked,
    Deferred,
    Warehouse,
    Locked,
}
