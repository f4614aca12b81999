/*
 * Callback that hands a chosen history date to the session model as the selected no-sales date.
 */
package com.bravilia.aa.nativeapp

private class SelectNoSalesHistoryDate(private val model: SessionViewModel) : (ReportHistoryDate) -> Unit {
    override fun invoke(day: ReportHistoryDate) { model.selectNoSalesHistoryDate(day) }
}
