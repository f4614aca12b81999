package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

private suspend fun SessionViewModel.finishInspectionPrint(
    print: NoSalesPrint?,
    active: SessionScreen.NoSales,
    row: NoSalesWireRow,
    operation: String,
) {
    // No print means nothing to attach, so it counts as attached; a database error counts as not
    // attached.
    val attached = try {
        print == null || noSalesDrafts.attachPrint(active.home.session, row, operation, print)
    } catch (_: SQLiteException) {
        false
    }
    // Completion proceeds even when attaching failed.
    completeInspection(active, row, printed = true, noSaleConfirmed = false, storeClosed = false, printAttached = attached)
}
