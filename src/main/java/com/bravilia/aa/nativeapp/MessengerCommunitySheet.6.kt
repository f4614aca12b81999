package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val communityOrange = Color(0xFFF97316)
private val communityGradient = Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))
private val communityGreen = Color(0xFF22C55E)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))

/**
 * Adds the channel list, optional add row and members section to the enclosing lazy list.
 */
private fun LazyListScope.communityDetailsItems(
    community: ChatCommunity,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    editable: Boolean,
    newChannelId: MutableState<String>,
    viewModel: SessionViewModel,
) {
    item { CommunitySection(stringResource(R.string.messenger_community_channels, community.channels.size), palette, Modifier.padding(bottom = 8.dp)) }
    if (community.administrator) {
        item {
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CommunityField(newChannelId.value, { newChannelId.value = it }, R.string.messenger_community_new_channel, palette, !panel.saving, modifier = Modifier.weight(1f), minHeight = 47.dp)
                // Adding needs both an editable panel and non-blank input; the raw, untrimmed text
                // is what gets sent.
                CommunityIcon('\uF489', R.string.messenger_community_add_channel, communityOrange, Color.White, editable && newChannelId.value.isNotBlank(), iconSize = 20, brush = communityGradient) {
                    viewModel.addMessengerCommunityChannel(newChannelId.value)
                }
            }
        }
    }
    // Lazy list keys must be unique across the whole list, so the "channel:" prefix keeps these
    // apart from other keyed items in it; two channels with the same id would still clash.
    items(community.channels, key = { "channel:${it.id}" }) { channel ->
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).size(50.dp).clip(RoundedCornerShape(26.dp)).background(palette.panelAlt).border(1.dp, palette.panelEdge, RoundedCornerShape(26.dp)), verticalAlignment = Alignment.CenterVertically) {
            Text("#", color = palette.muted, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 14.dp, end = 8.dp))
            Column(Modifier.weight(1f).padding(end = 14.dp)) {
                Text(channel.name, color = palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank category falls back to the default label.
                Text(channel.category.ifBlank { stringResource(R.string.messenger_community_textuality) }, color = palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Delete depends on each channel's own administrator flag, not the community's.
            if (channel.administrator) {
                CommunityIcon('\uF2ED', R.string.messenger_group_delete, communityOrange.copy(alpha = 0.15f), communityOrange, editable, brush = null) {
                    viewModel.deleteMessengerCommunityChannel(channel.id)
                }
            }
        }
    }
    item {
        val members = panel.members
        // A null member list is counted as zero here.
        CommunitySection(stringResource(R.string.messenger_community_members, members.orEmpty().size), palette, Modifier.padding(top = 20.dp, bottom = 8.dp))
        if (community.administrator) {
            // Invite stays disabled while members is null, even though the header above already
            // shows a count of zero.
            CommunityButton(R.string.messenger_group_invite, Modifier.fillMaxWidth().padding(bottom = 8.dp), communityGreen, Color.White, editable && panel.members != null, communityInviteGradient, 48.dp, '\uF47F', iconSize = 18) {
                viewModel.showCommunityPage(CommunityPage.Invite)
            }
        }
    }
    // Removal is offered only to community administrators while editable; a null list renders no
    // members.
    communityMembers(panel.members.orEmpty(), palette, editable && community.administrator) { viewModel.removeMessengerCommunityMember(it) }
}
