/*
 * Invoking it passes the bound day's key to the open callback.
 */
package com.bravilia.aa.nativeapp

private class NoSalesDailySalesTableDayOpener(
    private val open: (String) -> Unit,
    private val day: ReportSaleDay,
) : () -> Unit {
    override fun invoke() {
        open(day.key)
    }
}
