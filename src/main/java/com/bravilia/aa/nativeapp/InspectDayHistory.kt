/*
 * Day callback that asks the session model to inspect no-sales history for that day, passing the
 * card height read at call time.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class InspectDayHistory(
    private val model: SessionViewModel,
    private val checksByDay: Map<String, NoSalesArchivePosition>,
    private val position: NoSalesArchivePosition,
    private val cardHeight: MutableState<Dp>,
) : (String) -> Unit {
    override fun invoke(day: String) {
        // A day missing from checksByDay falls back to the default position.
        model.inspectNoSalesHistory(checksByDay[day] ?: position, day, cardHeight.value)
    }
}
