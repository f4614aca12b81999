/*
 * Renders each group string as a full-width row whose checked look comes from a shared draft set
 * held in a MutableState. Tapping a row assigns a new set back to that state, and the rows then
 * recompose with their updated glyphs.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// One selectable row per group; tapping toggles the group in the draft selection.
fun LazyListScope.CulinaryAssortmentGroupList(
    groups: List<String>,
    draftDelegate: MutableState<Set<String>>,
    colors: PreorderColors,
) {
    items(groups) { group ->
        val selected = group in draftDelegate.value
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                .semantics { this.selected = selected }
                .clickable(role = Role.Button) {
                    // Set minus and plus return new sets, so assigning the result is what changes
                    // the state. For example, tapping "A" in {"A"} yields an empty set.
                    draftDelegate.value = if (selected) draftDelegate.value - group else draftDelegate.value + group
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks one of two glyphs to show whether the group is selected.
            ReportGlyph(if (selected) '\uf3ff' else '\uf401', colors.accent, 22)
            // A group with an empty name shows a string resource label instead of blank text.
            PreorderText(group.ifEmpty { stringResource(R.string.culinary_assortment_no_group) }, colors.accent, 17, 21)
        }
    }
}
