/*
 * Sets a day cell's accessibility description from a fixed label, the date, month and store, e.g.
 * date 5, month 3 give "5.3" unpadded.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class NoSalesDailySalesTableDayDescription(
    private val date: Int,
    private val month: Int,
    private val store: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "Проверка $date.$month · $store"
    }
}
