package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

fun NoSalesWireRow.reportCardState(today: String, hasLocalPhoto: Boolean = false): NoSalesCardState {
    val reportStatus = requestStatus?.trim().orEmpty()
    // A null quantity counts as zero; signum flags negative quantities as open too.
    val openRequest = reportStatus.isEmpty() && (reportRequestQuantity()?.signum() ?: 0) != 0

    return when {
        // Any status other than the placed one wins over the check state.
        reportStatus.isNotEmpty() && reportStatus != "Выставлен" -> NoSalesCardState.Warehouse
        openRequest -> NoSalesCardState.Deferred
        !checkedAt.isNullOrBlank() -> {
            // A price-tag row with something on the showcase or in stock needs a photo.
            val priceTagShown = NoSalesFilter.PriceTag.matches(this) && (showcase != 0 || (availability ?: 0) != 0)
            when {
                // Runs before the price-tag test because non-price-tag rows pass it as Checked;
                // this is the only branch that defers them for a missing photo.
                showsReportPhotoWarning(today, hasLocalPhoto) -> NoSalesCardState.Deferred
                !priceTagShown || hasLocalPhoto -> NoSalesCardState.Checked
                !photoUrl.isNullOrBlank() || excludedFromChecks(today) -> NoSalesCardState.Checked
                else -> NoSalesCardState.Deferred
            }
        }
        else -> NoSalesCardState.Unchecked
    }
}

/** A checked, non-price-tag row without any photo that has something on the showcase or in stock. */
internal fun NoSalesWireRow.requiresReportPhoto(hasLocalPhoto: Boolean): Boolean =
    !checkedAt.isNullOrBlank() &&
        !hasLocalPhoto &&
        photoUrl.isNullOrBlank() &&
        !NoSalesFilter.PriceTag.matches(this) &&
        (showcase != 0 || (availability ?: 0) != 0)

/**
 * True when the row needs a report photo, is not excluded from checks, and its request is
 * either placed or absent with a zero quantity.
 */
fun NoSalesWireRow.showsReportPhotoWarning(
    today: String,
    hasLocalPhoto: Boolean = false,
): Boolean {
    val reportStatus = requestStatus?.trim().orEmpty()
    return requiresReportPhoto(hasLocalPhoto) &&
        !excludedFromChecks(today) &&
        (reportStatus == "Выставлен" || (reportStatus.isEmpty() && (reportRequestQuantity()?.signum() ?: 0) == 0))
}

private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

private fun NoSalesWireRow.excludedFromChecks(today: String): Boolean {
    // Keeps the date part of a timestamp; no date means not excluded.
    val until = excludeUntil?.take(10) ?: return false
    // Plain text comparison, which orders correctly only for yyyy-MM-dd dates.
    return until >= today && shiftedCulinaryDay(until, 0) == until
}
