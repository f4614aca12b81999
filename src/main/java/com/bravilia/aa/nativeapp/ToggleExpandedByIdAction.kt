/*
 * Toggles the given id in the shared expanded set: it adds the id if absent and removes it if
 * present.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

private class ToggleExpandedByIdAction(
    private val id: String,
    private val expanded: MutableState<Set<String>>,
) : (() -> Unit) {
    override fun invoke() {
        // For example, {a} with id b becomes {a, b}, and running it again gives back {a}.
        expanded.value =
            if (expanded.value.contains(id)) expanded.value - id else expanded.value + id
    }
}
