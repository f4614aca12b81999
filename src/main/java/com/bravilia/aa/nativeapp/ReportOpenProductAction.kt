/*
 * A no-argument callback that opens the product behind one report entry, with view and entry fixed
 * when it is built.
 */
package com.bravilia.aa.nativeapp

internal class ReportOpenProductAction(private val model: SessionViewModel, private val view: CatalogProductReports, private val entry: CatalogReportEntry) : (() -> Unit) {
    override fun invoke() {
                    model.openCatalogReportProduct(view, entry)
                }
}
