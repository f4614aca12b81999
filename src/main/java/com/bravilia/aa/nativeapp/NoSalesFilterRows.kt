/*
 * Derives row flags that the filters use.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * Needs a price tag type, plus a quantity that is blank or positive. A comma works as the decimal
 * point, so "0,5" counts, and unparsable text counts as 0.
 */
val NoSalesWireRow.requestsPriceTag: Boolean
    get() = !priceTagType.isNullOrBlank() &&
        (priceTagQuantity.isNullOrBlank() ||
            (priceTagQuantity?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0) > 0.0)

// Витрина 0 или 3, ценник и наличие равны 0.
internal val NoSalesWireRow.explicitlyAbsent: Boolean
    get() = (showcase == 0 || showcase == 3) && priceTag == 0 && availability == 0
