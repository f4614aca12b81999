/*
 * Draws one selectable contact row in a lazy list, a checkbox beside the name, with the whole row
 * as the toggle. Selection is a caller-owned set of contact ids; each toggle writes a new set with
 * the id added or removed, so Compose sees the change and recomposes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

private class InviteRowItem(private val items: List<ChatContact>, private val enabled: Boolean, private val selected: MutableState<Set<String>>, private val palette: TaskPalette) {
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Read from the set on every composition, so the box also tracks changes made outside this
        // row.
        val checked = selected.value.contains(contact.id)
        // Unchecked contacts can only be added while fewer than 100 are selected.
        Row(Modifier.fillMaxWidth().toggleable(value = checked, enabled = enabled && (checked || selected.value.size < 100), role = Role.Checkbox, onValueChange = { target -> selected.value = if (target) selected.value + contact.id else selected.value - contact.id }), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // No click handler here; the row's toggleable modifier does the toggling.
            Checkbox(checked, null)
            Text(contact.name, Modifier.padding(12.dp), color = palette.ink, fontFamily = storefrontFont)
        }
    }
}
