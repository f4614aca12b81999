/*
 * A callback that passes its position to the model's showIlliquid.
 */
package com.bravilia.aa.nativeapp

internal class ShowIlliquidAction(
    private val model: SessionViewModel,
    private val item: IlliquidsPosition
) : () -> Unit {
    override fun invoke() {
        model.showIlliquid(item)
    }
}
