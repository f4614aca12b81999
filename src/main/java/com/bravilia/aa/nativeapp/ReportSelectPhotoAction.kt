/*
 * A no-argument callback that selects one entry's photo.
 */
package com.bravilia.aa.nativeapp

internal class ReportSelectPhotoAction(private val model: SessionViewModel, private val view: CatalogProductReports, private val entry: CatalogReportEntry) : (() -> Unit) {
    override fun invoke() {
                    // Only the view's id is passed here, not the whole view.
                    model.selectCatalogReportPhoto(view.id, entry)
                }
}
