/*
 * Three lock outcomes, where only Acquired carries a lease and the other two carry no data.
 */
package com.bravilia.aa.nativeapp

sealed interface NoSalesLockResult {
    data class Acquired(val lease: NoSalesPositionLease) : NoSalesLockResult
    data object Occupied : NoSalesLockResult
    data object Unavailable : NoSalesLockResult
}
