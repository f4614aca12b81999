package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityInviteGradient = Brush.horizontalGradient(
    listOf(
        communityGreen,
        Color(0xFF16A34A)
    )
)

@Composable
private fun ColumnScope.CommunityInvite(
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    writable: Boolean,
    model: SessionViewModel
) {
    var query by remember { mutableStateOf("") }
    // The selection is not narrowed by the search filter. Picked contacts stay selected when the
    // query hides them, and they still count toward the invite.
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // A set of member ids gives a constant-time membership test for each contact. Null members or
    // contacts are treated as empty lists.
    val memberIds = panel.members.orEmpty().map(ChatMember::id).toSet()
    // Contacts that are not members yet and match the search query.
    val contacts = panel.contacts.orEmpty().filter { contact ->
        contact.id !in memberIds && contact.name.contains(query.trim(), ignoreCase = true)
    }

    CommunityModalTitle(R.string.messenger_group_invite, palette)
    CommunityField(
        value = query,
        onValueChange = { query = it },
        placeholderRes = R.string.messenger_community_member_search,
        palette = palette,
        enabled = !panel.saving,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        singleLine = true
    )
    // Weight gives the list or empty state the remaining column height, which keeps the button at
    // the bottom.
    val listModifier = Modifier.fillMaxWidth().weight(1f)
    // While loading, the list is shown even when empty, so the no-contacts message doesn't appear
    // before contacts arrive.
    if (panel.loading || contacts.isNotEmpty()) {
        LazyColumn(
            modifier = listModifier,
            contentPadding = PaddingValues(horizontal = 16.dp),
            content = remember<LazyListScope.() -> Unit>(contacts, palette, writable) {
                {
                    communityContacts(
                        contacts = contacts,
                        selectedIds = selectedIds,
                        palette = palette,
                        writable = writable,
                        invite = true,
                    ) { ids ->
                        selectedIds = ids
                    }
                }
            }
        )
    } else {
        Box(
            modifier = listModifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(R.string.messenger_community_no_contacts),
                color = palette.muted,
                fontFamily = storefrontFont
            )
        }
    }
    val shape = RoundedCornerShape(12.dp)
    // The button also needs write access. The background below depends only on the selection, so a
    // read-only session with picks still shows the gradient but does not respond to taps.
    val enabled = writable && selectedIds.isNotEmpty()
    // Clipping comes before background and clickable so both the fill and the ripple follow the
    // rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp)
            .clip(shape)
            .then(
                if (selectedIds.isEmpty()) {
                    Modifier.background(palette.page)
                } else {
                    Modifier.background(communityInviteGradient)
                }
            )
            .clickable(enabled = enabled, role = Role.Button) {
                model.inviteMessengerCommunityMembers(selectedIds)
            }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (selectedIds.isEmpty()) {
                stringResource(R.string.messenger_community_choose_members)
            } else {
                // The count is the selected set's size; three picks pass 3.
                stringResource(R.string.messenger_community_invite_count, selectedIds.size)
            },
            color = if (selectedIds.isEmpty()) palette.muted else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp
        )
    }
}
