package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

/** What taking a position's lock gave: the lease, a lock held by another user, or no live link. */
sealed class NoSalesLockResult {
    /** The message the report shows for this result; none once the lock is held. */
    @StringRes
    open fun message(): Int? = null

    data class Acquired(val lease: NoSalesPositionLease) : NoSalesLockResult()

    data object Occupied : NoSalesLockResult() {
        override fun message(): Int = R.string.no_sales_lock_occupied
    }

    data object Unavailable : NoSalesLockResult() {
        override fun message(): Int = R.string.no_sales_lock_unavailable
    }
}
