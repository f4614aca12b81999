package com.bravilia.aa.nativeapp

/** The message the report shows after taking a position's lock; none once the lock is held. */
internal fun NoSalesLockResult.message(): Int? = when (this) {
    is NoSalesLockResult.Acquired -> null
    NoSalesLockResult.Occupied -> R.string.no_sales_lock_occupied
    NoSalesLockResult.Unavailable -> R.string.no_sales_lock_unavailable
}
