/*
 * Shows the settings section for one community channel inside a column: a heading, then a list
 * that fills the remaining height, with a delete-confirmation dialog on top. Local state (edited
 * title, delete flag, contacts picked to add, suggestion expansion) lives here and is handed to
 * channelSettingsItems together with setter lambdas. The remember keys reset each piece of state
 * when the conversation changes. Deleting takes two steps: the list sets the flag, then the dialog
 * confirms.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CommunityChannelSettings(
    community: ChatCommunity,
    conversation: ChatConversation,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    userId: String,
    writable: Boolean,
    model: SessionViewModel,
) {
    val canManage = panel.channelAdmin(userId)
    // Keyed on the title too, so a new title from the conversation replaces any unsaved edit in
    // this field.
    var title by remember(conversation.id, conversation.title) { mutableStateOf(conversation.title) }
    var deleteChannel by remember(conversation.id) { mutableStateOf(false) }
    // Picked contact ids are cleared when the contacts list changes as well as when the
    // conversation changes.
    var addContactIds by remember(conversation.id, panel.contacts) { mutableStateOf(emptySet<String>()) }
    var contactSuggestionsExpanded by remember(conversation.id) { mutableStateOf(false) }
    // While contacts is null no suggestions are shown, even if the expanded flag is still true.
    val suggestions = contactSuggestionsExpanded && panel.contacts != null
    CommunityHeading(R.string.messenger_community_channel_settings, palette, true)
    // weight(1f) comes from ColumnScope and gives the list all the height left below the heading.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        channelSettingsItems(
            canManage = canManage,
            showContactSuggestions = suggestions,
            channelMembers = panel.channelMembers.orEmpty(),
            contacts = panel.contacts,
            palette = palette,
            writable = writable,
            community = community,
            title = title,
            onTitleChange = { title = it },
            panel = panel,
            conversation = conversation,
            model = model,
            contactSuggestionsExpanded = contactSuggestionsExpanded,
            onContactSuggestionsExpandedChange = { contactSuggestionsExpanded = it },
            addContactIds = addContactIds,
            onAddContactIdsChange = { addContactIds = it },
            showDeleteChannel = deleteChannel,
            onDeleteChannelChange = { deleteChannel = it },
        )
    }
    // The confirm button does not clear the flag itself; the dialog closes only when the delete
    // action runs the callback it is given.
    if (deleteChannel) {
        AlertDialog(
            onDismissRequest = { deleteChannel = false },
            confirmButton = {
                TextButton(onClick = { communityChannelSettingsDeleteAction(model) { deleteChannel = false } }) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteChannel = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.messenger_community_channel_delete)) },
            text = { Text(conversation.title) },
        )
    }
}
