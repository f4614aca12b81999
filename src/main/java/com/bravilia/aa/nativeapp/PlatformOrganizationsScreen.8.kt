package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings editor: a row of group tabs above the fields of the selected group.
@Composable
private fun PlatformOrganizationSettingsEditor(
    organizationId: Long,
    snapshot: PlatformOrganizationSettings,
    edits: Map<String, String>,
    palette: TaskPalette,
    enabled: Boolean,
    onChange: (String, String) -> Unit
) {
    // Only groups with at least one visible field get a tab.
    val groups = snapshot.groups.filter { group ->
        group.fields.any { !it.type.equals("hidden", ignoreCase = true) }
    }
    // If no group has a visible field, the editor renders nothing at all.
    val firstGroup = groups.firstOrNull() ?: return
    // Keyed on organizationId, so switching organization resets the selection. Null means the
    // first group, and the choice survives configuration changes.
    var selectedGroupId by rememberSaveable(organizationId) { mutableStateOf<String?>(null) }
    // A saved id that matches no visible group (it was removed, or all its fields became hidden)
    // falls back to the first tab instead of showing nothing.
    val selectedGroup = groups.firstOrNull { it.id == selectedGroupId } ?: firstGroup

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (group in groups) {
                val selected = selectedGroup.id == group.id
                val tabColor = if (selected) {
                    Color(0xFF4A90D9)
                } else if (palette.dark) {
                    Color(0xFF2C2C2E)
                } else {
                    Color(0xFFE5E5EA)
                }
                Box(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(tabColor)
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { selectedGroupId = group.id }
                        )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        group.label,
                        color = if (selected) Color.White else Color(0xFF4A90D9),
                        fontSize = 14.sp
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (field in selectedGroup.fields) {
                // This is the same case-insensitive test used when filtering the tabs.
                if (field.type.equals("hidden", ignoreCase = true)) continue
                // Keying by field id ties each card's state to its field rather than its position,
                // which shifts as hidden fields are skipped and groups change.
                key(field.id) {
                    PlatformOrganizationSettingCard(
                        field,
                        edits[field.id] ?: field.value,
                        palette,
                        enabled,
                        { value -> onChange(field.id, value) }
                    )
                }
            }
        }
    }
}
