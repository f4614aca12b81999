/*
 * Callback that passes its captured row to model.editInspection each time it is invoked.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

private class EditInspectionAction(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
) : () -> Unit {
    override fun invoke() { model.editInspection(row) }
}
