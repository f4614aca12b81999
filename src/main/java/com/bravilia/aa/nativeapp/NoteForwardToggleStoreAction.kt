/*
 * A callback that adds or removes one store's code in a shared Compose state set of expanded
 * codes. The direction is fixed by the flag captured at construction.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

private class NoteForwardToggleStoreAction(
    private val isExpanded: Boolean,
    private val store: StoreSnapshot,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set notifies observers. For example, {A,B} minus A gives {B}, and adding
        // a code already present leaves the set equal.
        expanded.value = if (isExpanded) {
            expanded.value - store.code
        } else {
            expanded.value + store.code
        }
    }
}
