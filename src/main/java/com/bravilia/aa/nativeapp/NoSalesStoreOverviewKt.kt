/*
 * Counts positions into a ReportStoreStats and tells whether a wire row holds an unanswered
 * overview request.
 */
@file:JvmName("NoSalesStoreOverviewKt")

package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal fun noSalesStoreStats(positions: List<NoSalesOverviewPosition>): ReportStoreStats =
    ReportStoreStats(
        positions.size,
        positions.count { it.checked && !it.pending },
        positions.count { NoSalesFilter.Mixed.matches(it.row) },
        positions.count { NoSalesFilter.Printing.matches(it.row) },
        positions.count { it.checked && it.absent },
        positions.count { !it.absent && it.photo },
        positions.count { !it.absent && !it.photo },
    )

/**
 * The quantity must be positive and the status null or blank; a null quantity gives false.
 */
val NoSalesWireRow.hasPendingOverviewRequest: Boolean
    get() = reportRequestQuantity()?.signum() == 1 && requestStatus.isNullOrBlank()
