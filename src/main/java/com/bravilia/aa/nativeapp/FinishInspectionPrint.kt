/*
 * Finishes a no-sales check after the print sheet answers. The internal entry marks the screen as
 * saving and launches the suspending step. That step attaches the chosen print to the saved draft
 * and then completes the inspection as printed.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

private suspend fun SessionViewModel.finishInspectionPrint(
    print: NoSalesPrint?,
    active: SessionScreen.NoSales,
    row: NoSalesWireRow,
    operation: String,
) {
    val attached = try {
        // A null print counts as attached; a SQLite error counts as not attached, and the
        // inspection still completes.
        print == null || noSalesDrafts.attachPrint(active.home.session, row, operation, print)
    } catch (_: SQLiteException) {
        false
    }
    completeInspection(active, row, printed = true, noSaleConfirmed = false, storeClosed = false, printAttached = attached)
}

/** The print sheet's answer after a check's save: a format attaches to the saved draft, none skips the print. */
internal fun SessionViewModel.finishInspectionPrint(print: NoSalesPrint?) {
    // Returns silently unless the no-sales screen has both an inspection row and a print
    // operation.
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return
    val row = active.inspectionRow ?: return
    val operation = active.inspectionPrintOperation ?: return
    // A call made while saving is already set returns without starting a second save.
    if (active.saving) return
    mutableScreen.value = active.copy(saving = true)
    viewModelScope.launch { finishInspectionPrint(print, active, row, operation) }
}
