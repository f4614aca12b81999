/*
 * Lists the price tag formats, each pairing its wireName string with a string resource for its
 * label.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class StorefrontPriceTagFormat(val wireName: String, @param:StringRes val label: Int) {
    Mini("mini", R.string.storefront_price_tag_mini),
    Standard("standard", R.string.storefront_price_tag_standard),
    Discount("discount", R.string.storefront_price_tag_discount),
    Sticky("sticky", R.string.storefront_price_tag_sticky),
}
