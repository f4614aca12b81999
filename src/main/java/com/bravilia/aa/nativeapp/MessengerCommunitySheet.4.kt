package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun CommunityDraft(scope: ColumnScope, community: ChatCommunity?, panel: MessengerCommunityPanel, palette: TaskPalette, writable: Boolean, close: () -> Unit, model: SessionViewModel) {
    // No community means a new one is being created; otherwise the given one is edited.
    val create = community == null
    // Keying on both panel and community resets the draft when either changes, so text typed for
    // one community never carries over to another.
    val name = remember(panel.id, community?.id) { mutableStateOf(community?.name.orEmpty()) }
    val description = remember(panel.id, community?.id) { mutableStateOf(community?.description.orEmpty()) }
    // The selection resets only with a new panel.
    val selected = remember(panel.id) { mutableStateOf(emptySet<String>()) }
    if (create) CommunityHeading(R.string.messenger_community_create_title, palette) else CommunityModalTitle(R.string.messenger_community_edit_title, palette, 58.dp)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CommunityField(name.value, { name.value = it }, R.string.messenger_group_name, palette, enabled = !panel.saving, min = if (create) 47.dp else 51.dp, radius = if (create) 12.dp else 14.dp)
        CommunityField(description.value, { description.value = it }, if (create) R.string.messenger_community_optional_description else R.string.messenger_group_description, palette, enabled = !panel.saving, min = if (create) 64.dp else 90.dp, lines = if (create) 2 else 3, radius = if (create) 12.dp else 14.dp)
    }
    if (create) {
        CommunitySection(stringResource(R.string.messenger_community_members, selected.value.size), palette, Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp))
        // Modifier.weight needs ColumnScope, so the caller's scope is used to give the list the
        // remaining height.
        LazyColumn(with(scope) { Modifier.weight(1f) }.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp)) { communityContacts(panel.contacts.orEmpty(), selected.value, palette, writable) { selected.value = it } }
    }
    val title = if (create) R.string.messenger_community_submit else R.string.storefront_manage_save
    // Creating requires at least one selected member, and editing does not.
    val enabled = writable && name.value.isNotBlank() && (!create || selected.value.isNotEmpty())
    // Keyed on the state holders rather than their values, so the lambda stays the same across
    // keystrokes and reads the current text and selection only when invoked.
    val save = remember(model, create, name, description, selected) { { if (create) model.createMessengerCommunity(name.value, description.value, selected.value) else model.editMessengerCommunity(name.value, description.value) } }
    CommunityFooter(title, palette, enabled, !panel.saving, close, create, save)
}
