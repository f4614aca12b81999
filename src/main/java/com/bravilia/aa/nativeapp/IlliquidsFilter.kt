/*
 * Defines the list filters for illiquids positions, each a label resource plus a predicate over
 * the position's check. Besides All, a position with no check matches only Unchecked and
 * WithoutPhoto.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class IlliquidsFilter(@param:StringRes val label: Int) {
    All(R.string.no_sales_filter_all),
    Unchecked(R.string.illiquids_unchecked),
    WithoutPhoto(R.string.no_sales_filter_without_photo),
    WithPhoto(R.string.no_sales_filter_with_photo),
    Absent(R.string.no_sales_filter_absent),
    Mixed(R.string.no_sales_filter_mixed),
    Printing(R.string.no_sales_filter_printing);

    fun matches(item: IlliquidsPosition): Boolean {
        val check = item.check
        return when (this) {
            All -> true
            Unchecked -> check?.checked != true
            WithoutPhoto -> (check == null || check.photoEligible) && check?.photo == null
            WithPhoto -> check?.photoEligible == true && check.photo != null
            Absent -> check?.photoEligible == false
            Mixed -> check?.checked == true && check.showcase == 2
            // A null tagQuantity counts as 1, so a tagged position is left out only by a quantity
            // of 0 or less.
            Printing -> check?.checked == true && check.tagType != null &&
                (check.tagQuantity ?: 1L) > 0L
        }
    }
}
