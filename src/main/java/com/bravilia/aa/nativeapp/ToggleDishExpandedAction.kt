/*
 * Toggles the captured dish's id in the shared expanded set: it adds the id if absent and removes
 * it if present.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal class ToggleDishExpandedAction(
    private val dish: KitchenDish,
    private val expanded: MutableState<Set<String>>,
) : (() -> Unit) {
    override fun invoke() {
        // Assigns a new set rather than mutating the old one, so the state receives a new value.
        expanded.value =
            if (expanded.value.contains(dish.id)) expanded.value - dish.id else expanded.value + dish.id
    }
}
