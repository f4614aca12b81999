package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.communityChannelSettingsInviteItem(
    isOwner: Boolean,
    model: SessionViewModel,
    selectedIds: () -> Set<String>,
) {
    // The selection lambda is read again at click time, so the invite sends the current set. It is
    // enabled only for the owner with at least one contact chosen.
    CommunityButton(
        R.string.messenger_group_add,
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        communityGreen,
        Color.White,
        isOwner && selectedIds().isNotEmpty(),
        brush = communityInviteGradient,
    ) { model.inviteMessengerCommunityMembers(selectedIds(), true) }
}

@Composable
private fun LazyItemScope.communityChannelSettingsDeleteItem(isOwner: Boolean, onDelete: () -> Unit) {
    // Only the owner can use this button.
    CommunityButton(
        R.string.messenger_community_delete_channel,
        Modifier.fillMaxWidth().padding(top = 24.dp).border(1.dp, communityRed.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        communityRed.copy(alpha = 0.10f),
        communityRed,
        isOwner,
        height = 50.dp,
        character = '\uf4c4',
        maxLines = 15,
        onClick = onDelete,
    )
}

private fun communityChannelSettingsDeleteAction(model: SessionViewModel, closeDeleteDialog: () -> Unit) {
    // The dialog is dismissed before deletion starts, whatever the deletion's outcome.
    closeDeleteDialog()
    model.deleteMessengerCommunityChannel()
}

private fun LazyListScope.communityContacts(
    contacts: List<ChatContact>,
    selectedIds: Set<String>,
    palette: TaskPalette,
    mutationEnabled: Boolean,
    inviteStyle: Boolean = false,
    onToggle: (Set<String>) -> Unit,
) = items(
    items = contacts,
    key = { "contact:${it.id}" },
) { contact ->
    val selected = contact.id in selectedIds
    // The whole row is the toggle target. Deselecting stays enabled at the cap, so with 100
    // chosen, only the already selected rows still respond.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (inviteStyle) 52.dp else 48.dp)
            .toggleable(
                value = selected,
                // Further contacts can only be selected while fewer than 100 are chosen.
                enabled = mutationEnabled && (selected || selectedIds.size < 100),
                role = Role.Checkbox,
                onValueChange = { checked ->
                    onToggle(if (checked) selectedIds + contact.id else selectedIds - contact.id)
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Invite rows have no checkbox, so this gradient badge is their only selection mark.
        if (inviteStyle && selected) {
            Box(Modifier.size(36.dp).background(communityInviteGradient, CircleShape), contentAlignment = Alignment.Center) {
                ReportGlyph('\uf8c1', Color.White, 16)
            }
        } else {
            CommunityPersonInitial(contact.name, if (inviteStyle) Color(0xFF8E8E93) else communityBlue)
        }
        Text(
            contact.name,
            modifier = Modifier.weight(1f),
            color = palette.ink,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = storefrontFont,
            lineHeight = 18.sp,
        )
        // The checkbox only shows state; with a null handler, taps go to the row's toggleable, so
        // each tap flips the selection once.
        if (!inviteStyle) Checkbox(checked = selected, onCheckedChange = null)
    }
}

private val communityRed = Color(0xFFEF4444)
private val communityBlue = Color(0xFF3B82F6)
private val communityGreen = Color(0xFF22C55E)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))
