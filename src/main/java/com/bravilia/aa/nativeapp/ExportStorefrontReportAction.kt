/*
 * Wraps the session model's storefront report export as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class ExportStorefrontReportAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.exportStorefrontReport()
    }
}
