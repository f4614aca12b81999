/*
 * Binds one day to an inspect callback, making a no-argument action.
 */
package com.bravilia.aa.nativeapp

private class InspectDayAction(
    private val inspect: (String) -> Unit,
    private val day: String,
) : () -> Unit {
    override fun invoke() {
        inspect(day)
    }
}
