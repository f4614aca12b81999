/*
 * Pairs a product with a string resource id for verification feedback.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

internal class NoSalesVerificationFeedback(
    val product: String,
    @param:StringRes val message: Int,
)
