/*
 * Passes the captured store's code to the choose callback when invoked.
 */
package com.bravilia.aa.nativeapp

internal class StoreChoiceAction(
    private val choose: (String) -> Unit,
    private val store: StoreSnapshot,
) : () -> Unit {
    override fun invoke() {
        choose(store.code)
    }
}
