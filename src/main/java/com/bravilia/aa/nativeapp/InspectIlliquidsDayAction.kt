/*
 * Opens illiquids history inspection for a day, sending the view model that day's check and the
 * current card height.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

private class InspectIlliquidsDayAction(
    private val model: SessionViewModel,
    private val checksByDay: Map<String, IlliquidsCheck>,
    private val timeline: IlliquidsHistoryTimeline,
    private val cardHeight: MutableState<Dp>,
) : (String) -> Unit {
    override fun invoke(day: String) {
        // A day without a check falls back to the timeline's latest one.
        val inspectedCheck = checksByDay[day] ?: timeline.latest
        model.inspectIlliquidsHistory(
            inspectedCheck,
            day,
            cardHeight.value,
        )
    }
}
