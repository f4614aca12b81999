/*
 * Lists the filters, each labelled by a string resource, and tests a wire row against the chosen
 * one.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

enum class NoSalesFilter(
    val label: Int
) {
    All(R.string.no_sales_filter_all),
    Showcase(R.string.no_sales_filter_showcase),
    PriceTag(R.string.no_sales_filter_price_tag),
    Request(R.string.no_sales_filter_request),
    WithPhoto(R.string.no_sales_filter_with_photo),
    WithoutPhoto(R.string.no_sales_filter_without_photo),
    Mixed(R.string.no_sales_filter_mixed),
    Printing(R.string.no_sales_filter_printing),
    Absent(R.string.no_sales_filter_absent);

    fun matches(row: NoSalesWireRow): Boolean {
        return when (this) {
            All -> true
            // A non-null showcaseMissing flag overrides the numeric test. Otherwise a showcase of
            // 0 counts as missing, and the price tag works the same way.
            Showcase -> row.showcaseMissing ?: (row.showcase == 0)
            PriceTag -> row.priceTagMissing ?: (row.priceTag == 0)
            Request -> row.hasPendingOverviewRequest && row.pickingCollected != true
            // Mixed and Printing both require a non-blank check time.
            Mixed -> !row.checkedAt.isNullOrBlank() && row.showcase == 2
            Printing -> !row.checkedAt.isNullOrBlank() && row.requestsPriceTag
            Absent -> row.explicitlyAbsent
            // Explicitly absent rows never match either photo filter. A blank photo URL counts as
            // having no photo.
            WithPhoto -> !row.explicitlyAbsent && !row.photoUrl.isNullOrBlank()
            WithoutPhoto -> !row.explicitlyAbsent && row.photoUrl.isNullOrBlank()
        }
    }
}
