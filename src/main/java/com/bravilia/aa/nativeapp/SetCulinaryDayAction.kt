/*
 * A one-argument callback that passes the given day string to setCulinaryDay.
 */
package com.bravilia.aa.nativeapp

private class SetCulinaryDayAction(
    private val model: SessionViewModel
) : (String) -> Unit {
    override fun invoke(day: String) {
        model.setCulinaryDay(day)
    }
}
