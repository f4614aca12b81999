/*
 * Zero-argument callback that passes a fixed day string to inspect.
 */
package com.bravilia.aa.nativeapp

private class InspectDay(private val inspect: (String) -> Unit, private val day: String) : () -> Unit {
    override fun invoke() { inspect(day) }
}
