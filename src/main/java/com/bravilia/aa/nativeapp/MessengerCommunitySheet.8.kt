/*
 * Renders a community channel's settings as one lazy column: a rename field, a members header with
 * an invite toggle, an optional contact picker and the member list, plus a delete-channel button
 * for administrators. Each action goes through the SessionViewModel, and the UI redraws from the
 * new SessionUiState it gets back. Local remembered state holds the draft name, whether the picker
 * is open, the picked contact ids and a menu flag; only the draft name is keyed on the title, the
 * rest on the conversation id.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val communityBlue = Color(0xFF3B82F6)
private val communityGreen = Color(0xFF22C55E)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))
private val communitySaveGradient = Brush.horizontalGradient(listOf(communityBlue, Color(0xFF1D4ED8)))

// Settings sheet of a community channel: the channel name row, the members header,
// the invite picker and the member list.
@Composable
private fun CommunityChannelSettings(
    conversationId: String,
    session: SessionUiState,
    model: SessionViewModel,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
) {
    // If the conversation is not in the session list, or is not a community, nothing is drawn at
    // all.
    val conversation = session.chatConversations.firstOrNull { it.id == conversationId } ?: return
    val community = conversation.community ?: return
    // With no current profile the id checked is null, so the user gets only read-only controls.
    val canManage = session.currentProfile?.id in community.adminIds
    val members = community.members
    val inviteContacts = session.channelInviteContacts
    // Keyed on the title, so a rename that changes conversation.title resets the draft to the new
    // title and drops any unsaved edit.
    var name by remember(conversation.title) { mutableStateOf(conversation.title) }
    // Keyed on the conversation id, so moving to another channel closes the picker, clears the
    // selection and closes the menu.
    var pickerOpen by remember(conversationId) { mutableStateOf(false) }
    var selected by remember(conversationId) { mutableStateOf(emptySet<String>()) }
    var channelMenuOpen by remember(conversationId) { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        item {
            CommunitySection(stringResource(R.string.messenger_group_name), palette, Modifier.padding(top = 0.dp, bottom = 6.dp), fontSize = 13)
            Row(
                modifier = Modifier.padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CommunityField(
                    value = name,
                    onChange = { name = it },
                    placeholder = R.string.messenger_community_channel_name,
                    palette = palette,
                    enabled = canManage && !panel.saving,
                    modifier = Modifier.weight(1f),
                    minHeight = 47.dp,
                )
                if (canManage) {
                    CommunityIcon(
                        code = '\uf8c1',
                        descriptionRes = R.string.storefront_manage_save,
                        tint = communityBlue,
                        iconTint = Color.White,
                        enabled = session.authenticated && name.isNotBlank() && name.trim() != conversation.title,
                        gradient = communitySaveGradient,
                        onClick = { model.renameMessengerCommunityChannel(name) },
                    )
                }
            }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CommunitySection(stringResource(R.string.messenger_community_members, members.size), palette, fontSize = 13)
                if (canManage) {
                    // The spoken description says "invite" while the visible label says "add" when
                    // the picker is closed; both switch to "hide" when it is open.
                    val inviteAction = stringResource(if (pickerOpen) R.string.messenger_community_hide_members else R.string.messenger_group_invite)
                    CommunityButton(
                        labelRes = if (pickerOpen) R.string.messenger_community_hide_members else R.string.messenger_group_add,
                        modifier = Modifier.semantics { contentDescription = inviteAction },
                        tint = communityGreen,
                        iconTint = Color.White,
                        enabled = session.authenticated,
                        gradient = communityInviteGradient,
                        height = 29.dp,
                        icon = (if (pickerOpen) 62468 else 62591).toChar(),
                        fontSize = 12,
                        horizontalPadding = 8.dp,
                        onClick = {
                            pickerOpen = !pickerOpen
                            // Contacts are fetched the first time the picker opens.
                            if (pickerOpen && inviteContacts == null) model.loadChannelInviteContacts()
                        },
                    )
                }
            }
        }
        if (canManage && pickerOpen) {
            // Only contacts that are not members yet can be invited.
            val memberIds = members.mapTo(LinkedHashSet()) { it.id }
            communityContacts(
                inviteContacts.orEmpty().filter { it.id !in memberIds },
                selected,
                palette,
                session.authenticated,
                true,
            ) { selected = it }
            item {
                CommunityButton(
                    labelRes = R.string.messenger_group_add,
                    tint = communityGreen,
                    iconTint = Color.White,
                    enabled = session.authenticated && selected.isNotEmpty(),
                    gradient = communityInviteGradient,
                    onClick = {
                        model.addMessengerCommunityMembers(selected)
                        selected = emptySet()
                    },
                )
            }
        }
        // Removing members is possible only for a signed-in user who is in the admin list;
        // everyone else sees the list without remove actions.
        communityMembers(members, palette, session.authenticated && canManage, true) {
            model.removeMessengerCommunityMember(it, true)
        }
        // Shown only to community administrators and only while the community has more than one
        // channel, so its last channel never offers this button.
        if (community.administrator && community.channels.size > 1) {
            item {
                CommunityButton(
                    labelRes = R.string.messenger_community_delete_channel,
                    tint = communityBlue,
                    iconTint = Color.White,
                    enabled = session.authenticated,
                    gradient = communitySaveGradient,
                    onClick = { channelMenuOpen = true },
                )
            }
        }
    }
}
