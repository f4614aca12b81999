/*
 * A no-argument callback that passes its fixed item to select when invoked.
 */
package com.bravilia.aa.nativeapp

internal class SelectItemAction(
    private val select: (StorefrontItem) -> Unit,
    private val item: StorefrontItem,
) : () -> Unit {
    override fun invoke() = select(item)
}
