/*
 * Binds one choice to pick, so invoking it calls pick with that choice.
 */
package com.bravilia.aa.nativeapp

internal class ChoiceClickAction(private val pick: (Any) -> Unit, private val choice: Any) : () -> Unit {
    override fun invoke() = pick(choice)
}
