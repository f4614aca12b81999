/*
 * A callback that calls showIlliquid with true as the second argument, unlike ShowIlliquidAction.
 */
package com.bravilia.aa.nativeapp

internal class ShowIlliquidDetailAction(
    private val model: SessionViewModel,
    private val item: IlliquidsPosition
) : () -> Unit {
    override fun invoke() {
        model.showIlliquid(item, true)
    }
}
