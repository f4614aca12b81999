/*
 * Releases the given no-sales position lease through the supplied locks.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.cancelInspectionLockRelease(
    positionLocks: NoSalesPositionLocks,
    lease: NoSalesPositionLease,
) {
    positionLocks.release(lease)
}
