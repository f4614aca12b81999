/*
 * Labelled saved and current strings; changed compares text, so 5 and 5.0 differ.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

data class CompareRow(
    @param:StringRes val label: Int,
    val saved: String,
    val current: String
) {
    val changed: Boolean
        get() = saved != current
}
