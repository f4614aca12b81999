/*
 * Tries to lock a no-sales row for inspection, then opens it for editing only if the screen is
 * still waiting on that lock.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal suspend fun SessionViewModel.editInspection(locks: NoSalesPositionLocks, row: NoSalesWireRow, session: Session) {
    val result = locks.acquire(row)
    val active = activeNoSalesLive(session)
    // Acquiring the lock suspends, so the screen is checked after it: the store must match,
    // locking must be set and the row must be editable.
    if (active?.store == row.storeCode && active.locking && active.canEditRow(row)) {
        val acquired = result as? NoSalesLockResult.Acquired
        if (acquired != null) {
            inspectionLease = acquired.lease
        }
        // Locking ends whether or not the lock was won; on failure inspectionRow stays null and
        // the result's message is shown.
        mutableScreen.value = active.copy(
            inspectionRow = row.takeIf { acquired != null },
            locking = false,
            message = result.message(),
        )
    } else if (result is NoSalesLockResult.Acquired) {
        // The screen moved on while the lock was being acquired; give the lease back.
        locks.release(result.lease)
    }
}
