/*
 * Forwards a chosen history date to the view model, as a single-argument callback.
 */
package com.bravilia.aa.nativeapp

private class SelectIlliquidsHistoryDateAction(
    private val model: SessionViewModel,
) : (ReportHistoryDate) -> Unit {
    override fun invoke(date: ReportHistoryDate) {
        model.selectIlliquidsHistoryDate(date)
    }
}
