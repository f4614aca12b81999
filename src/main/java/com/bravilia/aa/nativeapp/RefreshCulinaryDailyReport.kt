/*
 * Wraps the view model's culinary report refresh as a no-argument function value.
 */
package com.bravilia.aa.nativeapp

internal class RefreshCulinaryDailyReport(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCulinaryDailyReport()
    }
}
