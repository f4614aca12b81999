/*
 * Builds the messenger's community screens as Compose bottom sheets: a create button, a create or
 * edit form, a details sheet of channels and members, an invite picker, and the list items for a
 * channel's settings. MessengerCommunitySheet reads the panel state on SessionScreen.Messenger and
 * picks which sheets to show. It stacks an edit, invite or channel sheet over the details sheet.
 * Text and selections live in local Compose state inside each sheet, while every action goes to
 * SessionViewModel, whose new panel state returns through recomposition. A flag built from the
 * offline, saving and loading state turns actions off across all sheets.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import java.util.Locale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.annotation.StringRes

/**
 * Accent colours and brushes for this file's sheets, buttons and avatars. The internal ones can
 * also be used elsewhere in the module.
 */
private val communityOrange = Color(0xFFF97316)
private val communityGradient = Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))
internal val communityRed = Color(0xFFEF4444)
private val communityBlue = Color(0xFF3B82F6)
private val communityGreen = Color(0xFF22C55E)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))
internal val communityChannelGradient = Brush.horizontalGradient(listOf(Color(0xFF6366F1), Color(0xFF818CF8)))
private val communitySaveGradient = Brush.horizontalGradient(listOf(communityBlue, Color(0xFF1D4ED8)))

/**
 * Background for input fields, list rows and secondary buttons. It is the palette's border colour
 * in dark mode and its page colour otherwise.
 */
internal val TaskPalette.communityField: Color
    get() = if (dark) border else page

@Composable
fun MessengerCommunityCreateButton(modifier: Modifier, enabled: Boolean, open: () -> Unit) {
    // The label is read here, outside the semantics block, because stringResource is composable
    // and can't be called inside that non-composable lambda.
    val desc = stringResource(R.string.messenger_community_create)
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .size(56.dp)
            .shadow(10.dp, shape, ambientColor = communityOrange, spotColor = communityOrange)
            .clip(shape)
            .background(communityGradient)
            .semantics { contentDescription = desc }
            .clickable(enabled = enabled, role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph('\uf489', Color.White, 24)
    }
}

@Composable
fun MessengerCommunitySheet(
    messenger: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel
) {
    // With no community panel open, nothing is drawn, so a null panel is how the sheets are
    // hidden.
    val panel = messenger.communityPanel ?: return
    val community = messenger.community
    // Each sheet height is a fraction of the window height. For example, a 2400 px container at
    // density 3 is 800 dp, so the details sheet at 0.85 is 680 dp tall.
    val screenH: Dp
    with(LocalDensity.current) {
        // containerSize is in pixels. It is turned into dp inside the density scope so that it can
        // be scaled and passed as a height.
        screenH = LocalWindowInfo.current.containerSize.height.toDp()
    }
    // Sheet actions are allowed only when online and no save or load is running. The same flag is
    // passed down as writable or editable to every sheet.
    val mutable = !messenger.home.offline && !panel.saving && !panel.loading
    // Remembered per model so that the same close callback is passed on each recomposition.
    val onClose = remember(model) { model::closeCommunityPanel }
    // The create page needs no existing community, so it is shown alone and returns before the
    // community check below.
    if (panel.page == CommunityPage.Create) {
        CommunitySheet(screenH * 0.8f, panel, palette, onClose) {
            CommunityDraft(this, null, panel, palette, mutable, onClose, model)
        }
        return
    }
    // Every other page needs a loaded community. Without one, no sheet is shown even though the
    // panel is set.
    val item = community ?: return
    // The details sheet stays composed for every non-create page, and the sheet chosen below opens
    // as a second modal on top of it.
    CommunitySheet(screenH * 0.85f, panel, palette, onClose) {
        CommunityDetails(item, panel, palette, mutable, model)
    }
    when (panel.page) {
        // Edit passes Dp.Unspecified, so its sheet wraps its content instead of taking a fixed
        // share of the screen.
        CommunityPage.Edit -> CommunitySheet(Dp.Unspecified, panel, palette, onClose) {
            CommunityDraft(this, item, panel, palette, mutable, onClose, model)
        }
        CommunityPage.Invite -> CommunitySheet(screenH * 0.75f, panel, palette, onClose) {
            CommunityInvite(panel, palette, mutable, model)
        }
        // If panel.channelId matches none of the community's channels, no channel sheet is shown
        // and only the details sheet remains.
        CommunityPage.Channel -> item.channels
            .firstOrNull { it.id == panel.channelId }
            ?.let { channel ->
                CommunitySheet(screenH * 0.8f, panel, palette, onClose) {
                    CommunityChannelSettings(
                        item,
                        channel,
                        panel,
                        palette,
                        messenger.home.session.profile.id,
                        mutable,
                        model
                    )
                }
            }
        // Info needs only the details sheet. Create has already returned above, so it never
        // reaches this branch.
        CommunityPage.Info, CommunityPage.Create -> Unit
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
private fun CommunitySheet(
    height: Dp,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    close: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dragging is turned off while a save runs, so the sheet can't be swiped away mid-save.
    val sheetSwipeEnabled = !panel.saving
    // onDismissRequest calls close, so dismissing the sheet outside of a drag still closes the
    // panel through the model.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = palette.card,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        dragHandle = null,
        sheetGesturesEnabled = sheetSwipeEnabled,
        sheetMaxWidth = 640.dp,
        contentWindowInsets = { WindowInsets.ime },
    ) {
        // A fixed height is used only when one is given. Unspecified leaves the column sized to
        // its content.
        Column(
            (if (height != Dp.Unspecified) Modifier.height(height) else Modifier)
                .fillMaxWidth()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A small bar drawn in place of the default drag handle, which is switched off above.
            // The bar itself has no click or drag behaviour.
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .background(Color(if (palette.dark) 0xFF3A3A3C else 0xFFD1D1D6), CircleShape),
            )
            // The same progress bar shows for both saving and loading, so the two states look
            // alike to the user.
            if (panel.saving || panel.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The failure line sits above the content and stays until the panel's failed flag is
            // cleared.
            if (panel.failed) {
                Text(
                    stringResource(R.string.messenger_community_failed),
                    Modifier.padding(8.dp),
                    color = communityRed,
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                    textAlign = TextAlign.Center,
                )
            }
            content()
        }
    }
}

@Composable
private fun CommunityDraft(scope: ColumnScope, community: ChatCommunity?, panel: MessengerCommunityPanel, palette: TaskPalette, writable: Boolean, close: () -> Unit, model: SessionViewModel) {
    // No community means a new one is being created; otherwise the given one is edited.
    val create = community == null
    // The name and description state is keyed on the panel id and the community id, so opening
    // another panel or community resets the fields.
    val name = remember(panel.id, community?.id) { mutableStateOf(community?.name.orEmpty()) }
    val description = remember(panel.id, community?.id) { mutableStateOf(community?.description.orEmpty()) }
    // The chosen contacts reset only when the panel id changes. They are used on the create path
    // alone.
    val selected = remember(panel.id) { mutableStateOf(emptySet<String>()) }
    // Creating shows the icon heading, while editing shows a centred title with a 58 dp minimum
    // height.
    if (create) CommunityHeading(R.string.messenger_community_create_title, palette) else CommunityModalTitle(R.string.messenger_community_edit_title, palette, 58.dp)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Fields lock while saving, but stay editable when offline or loading, unlike the submit
        // button.
        CommunityField(name.value, { name.value = it }, R.string.messenger_group_name, palette, enabled = !panel.saving, height = if (create) 47.dp else 51.dp)
        CommunityField(description.value, { description.value = it }, if (create) R.string.messenger_community_optional_description else R.string.messenger_group_description, palette, enabled = !panel.saving, height = if (create) 64.dp else 90.dp, lines = if (create) 2 else 3)
    }
    if (create) {
        CommunitySection(stringResource(R.string.messenger_community_members, selected.value.size), palette, Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp))
        // The function is not a ColumnScope extension, so the caller's scope is passed in to give
        // the contact list weight(1f). That lets the list fill the space between the fields and
        // the footer.
        LazyColumn(with(scope) { Modifier.weight(1f) }.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp)) { communityContacts(panel.contacts.orEmpty(), selected.value, palette, writable) { selected.value = it } }
    }
    val title = if (create) R.string.messenger_community_submit else R.string.storefront_manage_save
    // Submit needs writable state and a non-blank name, and creation also needs at least one
    // chosen contact. For example, a name of "  " or a create form with no contacts leaves the
    // button disabled.
    val enabled = writable && name.value.isNotBlank() && (!create || selected.value.isNotEmpty())
    // The lambda reads the state values when it runs, so it always sends the latest text and
    // selection. The edit path sends no contacts.
    val save = remember(model, create, name, description, selected) { { if (create) model.createMessengerCommunity(name.value, description.value, selected.value) else model.editMessengerCommunity(name.value, description.value) } }
    // Cancel is passed !panel.saving, so it is disabled only while a save is running.
    CommunityFooter(title, palette, enabled, !panel.saving, close, create, save)
}


@Composable
private fun ColumnScope.CommunityDetails(
    community: ChatCommunity,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    writable: Boolean,
    model: SessionViewModel,
) {
    // The new-channel text resets to empty whenever panel.newChannelId changes.
    val channelName = remember(panel.newChannelId) { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).background(communityGradient, CircleShape), contentAlignment = Alignment.Center) {
            // The avatar shows the name's first character in upper case, or "?" for an empty name.
            Text(
                community.name.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                community.name,
                color = palette.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 25.sp,
            )
            // The description is shown only when it is not null, cut to two lines with an
            // ellipsis.
            community.description?.let {
                Text(
                    it,
                    color = palette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only administrators get the edit button. It switches the panel to the Edit page, which
        // stacks the edit sheet over this one.
        if (community.administrator) {
            CommunityIcon(
                '\uf37e',
                R.string.messenger_community_edit,
                palette.communityField,
                palette.muted,
                writable,
                size = 36.dp,
                rounded = 18.dp,
                glyphSize = 16,
            ) { model.showCommunityPage(CommunityPage.Edit) }
        }
    }
    // weight(1f) lets the list take the height left under the header inside the fixed-height
    // details sheet.
    LazyColumn(
        Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
    ) {
        communityDetailsItems(community, panel, palette, writable, channelName, model)
    }
}


private fun LazyListScope.communityDetailsItems(
    community: ChatCommunity,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    editable: Boolean,
    newChannelId: MutableState<String>,
    viewModel: SessionViewModel,
) {
    // The header counts every channel of the community, whether or not the user can manage it.
    item { CommunitySection(stringResource(R.string.messenger_community_channels, community.channels.size), palette, Modifier.padding(bottom = 8.dp)) }
    // Only administrators get the add-channel row.
    if (community.administrator) {
        item {
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The add-channel field is locked while saving.
                CommunityField(newChannelId.value, { newChannelId.value = it }, R.string.messenger_community_new_channel, palette, !panel.saving, modifier = Modifier.weight(1f), height = 47.dp)
                // Adding needs writable state and a non-blank name. The raw text is sent to
                // addMessengerCommunityChannel.
                CommunityIcon('\uF489', R.string.messenger_community_add_channel, communityOrange, Color.White, editable && newChannelId.value.isNotBlank(), glyphSize = 20, gradient = communityGradient) {
                    viewModel.addMessengerCommunityChannel(newChannelId.value)
                }
            }
        }
    }
    // Keys are prefixed with "channel:" so they can't clash with the "contact:" or "member:" keys
    // used in the same lists.
    items(community.channels, key = { "channel:${it.id}" }) { channel ->
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).size(50.dp).clip(RoundedCornerShape(26.dp)).background(palette.communityField).border(1.dp, palette.border, RoundedCornerShape(26.dp)).clickable(role = Role.Button) { viewModel.showCommunityPage(CommunityPage.Channel, channel.id) }, verticalAlignment = Alignment.CenterVertically) {
            Text("#", color = palette.muted, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 14.dp, end = 8.dp))
            Column(Modifier.weight(1f).padding(end = 14.dp)) {
                Text(channel.title, color = palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(stringResource(R.string.messenger_community_textuality), color = palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Only administrators see a delete button on each channel, and it deletes by channel
            // id.
            if (community.administrator) {
                CommunityIcon('\uF2ED', R.string.messenger_group_delete, communityOrange.copy(alpha = 0.15f), communityOrange, editable, gradient = null) {
                    viewModel.deleteMessengerCommunityChannel(channel.id)
                }
            }
        }
    }
    item {
        val members = panel.members
        // Members are null until loaded, so the count shows 0 until they arrive.
        CommunitySection(stringResource(R.string.messenger_community_members, members.orEmpty().size), palette, Modifier.padding(top = 20.dp, bottom = 8.dp))
        if (community.administrator) {
            // Invite is enabled only once the member list has loaded, because the invite sheet
            // uses it to hide existing members.
            CommunityButton(R.string.messenger_group_invite, Modifier.fillMaxWidth().padding(bottom = 8.dp), communityGreen, Color.White, editable && panel.members != null, communityInviteGradient, 48.dp, '\uF47F', glyphSize = 18) {
                viewModel.showCommunityPage(CommunityPage.Invite)
            }
        }
    }
    // Members can be removed only by an administrator in a writable state. false marks the removal
    // as a community-level one rather than a channel one.
    communityMembers(panel.members.orEmpty(), palette, editable && community.administrator, false) { viewModel.removeMessengerCommunityMember(it, false) }
}


@Composable
private fun ColumnScope.CommunityInvite(
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    writable: Boolean,
    model: SessionViewModel
) {
    // The query and selection are remembered without keys, so they last as long as this sheet
    // stays composed.
    var query by remember { mutableStateOf("") }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Member ids go into a set so that each contact's membership check is a set lookup.
    val memberIds = panel.members.orEmpty().map(ChatMember::id).toSet()
    // Contacts that are not members yet and match the search query.
    val contacts = panel.contacts.orEmpty().filter { contact ->
        contact.id !in memberIds && contact.name.contains(query.trim(), ignoreCase = true)
    }

    CommunityModalTitle(R.string.messenger_group_invite, palette)
    CommunityField(
        value = query,
        onValueChange = { query = it },
        label = R.string.messenger_community_member_search,
        palette = palette,
        enabled = !panel.saving,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        search = true
    )
    val listModifier = Modifier.fillMaxWidth().weight(1f)
    // The list stays while loading, even when it is empty, so the "no contacts" text appears only
    // after loading when nothing matches.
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
                        mutationEnabled = writable,
                        inviteStyle = true,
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
    // Invite needs writable state and at least one selected contact.
    val enabled = writable && selectedIds.isNotEmpty()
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
                // The selected ids are sent without a second argument, unlike the channel invite,
                // which passes true.
                model.inviteMessengerCommunityMembers(selectedIds)
            }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (selectedIds.isEmpty()) {
                stringResource(R.string.messenger_community_choose_members)
            } else {
                stringResource(R.string.messenger_community_invite_count, selectedIds.size)
            },
            color = if (selectedIds.isEmpty()) palette.muted else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp
        )
    }
}




@Composable
private fun LazyItemScope.communityChannelSettingsInviteItem(
    isOwner: Boolean,
    model: SessionViewModel,
    selectedIds: () -> Set<String>,
) {
    CommunityButton(
        R.string.messenger_group_add,
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        communityGreen,
        Color.White,
        isOwner && selectedIds().isNotEmpty(),
        gradient = communityInviteGradient,
    ) { model.inviteMessengerCommunityMembers(selectedIds(), true) }
}

@Composable
private fun LazyItemScope.communityChannelSettingsDeleteItem(isOwner: Boolean, onDelete: () -> Unit) {
    CommunityButton(
        R.string.messenger_community_delete_channel,
        Modifier.fillMaxWidth().padding(top = 24.dp).border(1.dp, communityRed.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        communityRed.copy(alpha = 0.10f),
        communityRed,
        isOwner,
        height = 50.dp,
        glyph = '\uf4c4',
        glyphSize = 15,
        click = onDelete,
    )
}

/**
 * The dialog is closed before deletion is requested, so it is gone by the time the model starts
 * the delete. No channel id is passed here.
 */
internal fun communityChannelSettingsDeleteAction(model: SessionViewModel, closeDeleteDialog: () -> Unit) {
    closeDeleteDialog()
    model.deleteMessengerCommunityChannel()
}

/**
 * Each contact row works as a checkbox. A toggle builds a new set with the contact added or
 * removed, and hands it to onToggle instead of changing state here.
 */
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
    // The whole row is toggleable, and the Checkbox below has no handler of its own, so a tap
    // anywhere on the row changes the selection.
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
        // In invite style, a selected contact's avatar becomes a green check badge. Otherwise it
        // shows the contact's initial.
        if (inviteStyle && selected) {
            Box(Modifier.size(36.dp).background(communityInviteGradient, CircleShape), contentAlignment = Alignment.Center) {
                ReportGlyph('\uf8c1', Color.White, 16)
            }
        } else {
            // Invite style uses a grey avatar, while the create form uses the blue accent.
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
        // The explicit checkbox appears only in the create form. Invite style shows selection
        // through the avatar and bold text.
        if (!inviteStyle) Checkbox(checked = selected, onCheckedChange = null)
    }
}


/**
 * Member rows come in two layouts. inChannel gives a smaller row with an inline admin badge, and
 * the community layout puts the admin label under the name.
 */
private fun LazyListScope.communityMembers(
    items: List<ChatMember>,
    palette: TaskPalette,
    writable: Boolean,
    inChannel: Boolean,
    remove: (ChatMember) -> Unit,
) {
    items(items, key = { "member:${it.id}" }) { member ->
        val name = member.name ?: member.id
        // Only the exact role "admin" counts. It gives the orange avatar and the admin label, and
        // hides the remove button.
        val isAdmin = member.role == "admin"
        val avatarSize = if (inChannel) 32.dp else 36.dp
        val avatarTop = if (inChannel) 6.dp else 8.dp
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 4.dp,
                        top = avatarTop,
                        end = 4.dp,
                        bottom = avatarTop + if (inChannel) 4.dp else 6.dp,
                    ),
            horizontalArrangement = Arrangement.spacedBy(if (inChannel) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(avatarSize)
                        .background(
                            brush = if (isAdmin) communityGradient else communityInviteGradient,
                            shape = CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = name.firstOrNull()?.toString()?.uppercase() ?: "?",
                    color = Color.White,
                    fontSize = if (inChannel) 14.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (inChannel) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets a long name shrink and ellipsize while the
                    // badge stays right after a short name.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (isAdmin) {
                        Text(
                            text = stringResource(R.string.messenger_community_admin),
                            modifier =
                                Modifier
                                    .background(communityOrange.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = communityOrange,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 13.sp,
                        )
                    }
                }
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                    )
                    if (isAdmin) {
                        Text(
                            text = stringResource(R.string.messenger_community_admin),
                            color = communityOrange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
            // The remove button shows only when the caller allows removal, and never for admins.
            if (writable && !isAdmin) {
                // The description is read here because stringResource can't be called inside the
                // semantics lambda below.
                val description = stringResource(R.string.messenger_community_remove_member, name)
                // The 32 dp box is the tap target, while the tinted circle inside is smaller: 20
                // dp in channels and 26 dp otherwise.
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .semantics {
                                contentDescription = description
                            }.clickable(role = Role.Button) { remove(member) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier =
                            Modifier
                                .size(if (inChannel) 20.dp else 26.dp)
                                .background(communityRed.copy(alpha = 0.1f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReportGlyph('\uf404', communityRed, if (inChannel) 12 else 14)
                    }
                }
            }
        }
    }
}


@Composable
internal fun CommunityHeading(
    label: Int,
    palette: TaskPalette,
    channel: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(if (channel) communityChannelGradient else communityGradient, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(
                if (channel) '\uf728' else '\uf8b5',
                Color.White,
                if (channel) 16 else 18,
            )
        }
        Text(
            text = stringResource(label),
            color = palette.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp,
        )
    }
}

@Composable
private fun CommunityPersonInitial(name: String, fill: Color) {
    // Locale.ROOT upper-cases the initial the same way whatever the device locale. An empty name
    // gives "?".
    val initial = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(fill, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = Color.White,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.Bold,
        )
    }
}


@Composable
private fun CommunityModalTitle(
    label: Int,
    palette: TaskPalette,
    height: Dp = 55.dp
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            stringResource(label),
            color = palette.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        )
    }
}

@Composable
private fun CommunitySection(
    label: String,
    palette: TaskPalette,
    modifier: Modifier = Modifier,
    size: Int = 14
) {
    Text(
        label,
        modifier = modifier,
        color = palette.muted,
        fontSize = size.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (size + 4).sp
    )
}

@Composable
private fun CommunityField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    palette: TaskPalette,
    enabled: Boolean,
    lines: Int = 1,
    modifier: Modifier = Modifier.fillMaxWidth(),
    search: Boolean = false,
    height: Dp = 0.dp,
    fieldPadding: Dp = 12.dp
) {
    // The label doubles as the accessibility description and as the placeholder shown while the
    // field is empty.
    val labelText = stringResource(label)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = false,
        singleLine = lines == 1,
        maxLines = lines,
        minLines = lines,
        cursorBrush = SolidColor(communityOrange),
        textStyle = TextStyle(
            color = palette.ink,
            fontSize = 15.sp,
            fontFamily = storefrontFont,
            lineHeight = 18.sp
        ),
        modifier = modifier
            .clip(RoundedCornerShape(if (search) 9.dp else 12.dp))
            .background(if (search) if (palette.dark) Color(0xFF323235) else Color(0xFFF0F0F1) else palette.communityField)
            .semantics { contentDescription = labelText },
        decorationBox = { innerTextField ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = height)
                    .padding(fieldPadding),
                verticalAlignment = if (lines == 1) Alignment.CenterVertically else Alignment.Top
            ) {
                if (search) {
                    Icon(
                        taskIcon("search"),
                        contentDescription = null,
                        tint = palette.muted,
                        modifier = Modifier.size(18.dp).padding(top = 1.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the inner text field and disappears once any
                    // text is typed.
                    if (value.isEmpty()) {
                        Text(
                            labelText,
                            color = palette.muted,
                            fontSize = 15.sp
                        )
                    }
                    innerTextField()
                }
                // The clear button shows for search fields that are enabled or still hold text.
                // Tapping it sends "" through onValueChange.
                if (search && (enabled || value.isNotEmpty())) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (palette.dark) Color(0xFF32304A) else Color(0xFFD9D7EA))
                            .clickable {
                                onValueChange("")
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            taskIcon("close"),
                            contentDescription = "Clear",
                            tint = palette.muted,
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
            }
        }
    )
}


@Composable
private fun CommunityFooter(
  label: Int,
  palette: TaskPalette,
  enabled: Boolean,
  dismissible: Boolean,
  close: () -> Unit,
  creating: Boolean,
  save: () -> Unit,
) {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, top = if (creating) 8.dp else 16.dp, end = 16.dp, bottom = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    CommunityButton(
      label = R.string.cancel,
      modifier = Modifier.weight(1f),
      fill = palette.communityField,
      color = palette.muted,
      enabled = dismissible,
      height = 49.dp,
      fontSize = 15,
      click = close,
    )
    CommunityButton(
      label = label,
      modifier = Modifier.weight(1f),
      fill = communityOrange,
      color = Color.White,
      enabled = enabled,
      gradient = communityGradient,
      height = 49.dp,
      fontSize = 15,
      click = save,
    )
  }
}

@Composable
private fun CommunityButton(
  @StringRes label: Int,
  modifier: Modifier,
  fill: Color,
  color: Color,
  enabled: Boolean,
  gradient: Brush? = null,
  height: Dp = 44.dp,
  glyph: Char? = null,
  glyphSize: Int = 14,
  fontSize: Int = 14,
  radius: Dp = 12.dp,
  click: () -> Unit,
) {
  Row(
    modifier
      .heightIn(min = height)
      .clip(RoundedCornerShape(radius))
      .then(
        if (gradient == null || !enabled) {
          Modifier.background(fill.copy(alpha = fill.alpha * if (enabled) 1f else .45f))
        } else {
          Modifier.background(gradient)
        },
      )
      .clickable(enabled = enabled, role = Role.Button, onClick = click)
      .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (glyph != null) {
      ReportGlyph(glyph, color, glyphSize)
    }
    Text(
      stringResource(label),
      color = color,
      fontSize = fontSize.sp,
      lineHeight = (fontSize + 4).sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}

// Clickable rounded icon; the gradient, when given, replaces the solid fill.
@Composable
private fun CommunityIcon(
    icon: Char,
    label: Int,
    fill: Color,
    color: Color,
    enabled: Boolean,
    description: String? = null,
    size: Dp = 44.dp,
    rounded: Dp = 12.dp,
    glyphSize: Int = 18,
    gradient: Brush? = null,
    open: () -> Unit,
) {
    // An explicit description overrides the label resource for accessibility.
    val contentLabel = description ?: stringResource(label)
    val br = gradient
    val baseModifier = Modifier
        .size(size)
        .clip(RoundedCornerShape(rounded))
        .let { it.then(br?.let { brush -> Modifier.background(brush) } ?: Modifier.background(fill)) }
        .semantics { contentDescription = contentLabel }
        .clickable(enabled = enabled, role = Role.Button, onClick = open)
    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(icon, color, glyphSize)
    }
}

/**
 * A channel's settings as list items: its name (renamed by a channel admin), its members (an
 * admin removes them), contact suggestions to invite, and deleting the channel.
 */
internal fun LazyListScope.channelSettingsItems(
    canManage: Boolean,
    showContactSuggestions: Boolean,
    channelMembers: List<ChatMember>,
    contacts: List<ChatContact>?,
    palette: TaskPalette,
    writable: Boolean,
    community: ChatCommunity,
    title: String,
    onTitleChange: (String) -> Unit,
    panel: MessengerCommunityPanel,
    conversation: ChatConversation,
    model: SessionViewModel,
    contactSuggestionsExpanded: Boolean,
    onContactSuggestionsExpandedChange: (Boolean) -> Unit,
    addContactIds: Set<String>,
    onAddContactIdsChange: (Set<String>) -> Unit,
    showDeleteChannel: Boolean,
    onDeleteChannelChange: (Boolean) -> Unit,
) {
    // The name row: the field is editable only by managers in a writable state, and only managers
    // see the save icon.
    item {
        CommunitySection(stringResource(R.string.messenger_group_name), palette, Modifier.padding(bottom = 6.dp), 13)
        Row(Modifier.padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            CommunityField(title, onTitleChange, R.string.messenger_community_channel_name, palette, canManage && writable, modifier = Modifier.weight(1f), height = 47.dp)
            if (canManage) {
                CommunityIcon('\uf8c1', R.string.storefront_manage_save, communityBlue, Color.White,
                    writable && title.isNotBlank() && title.trim() != conversation.title, gradient = communitySaveGradient) {
                    model.renameMessengerCommunityChannel(title)
                }
            }
        }
    }
    // The header counts the channel's members. For managers, it adds a button that shows or hides
    // the contact suggestions.
    item {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            CommunitySection(stringResource(R.string.messenger_community_members, channelMembers.size), palette, size = 13)
            if (canManage) {
                CommunityButton(
                    if (contactSuggestionsExpanded) R.string.messenger_community_hide_members else R.string.messenger_group_add,
                    Modifier, communityGreen, Color.White, writable, communityInviteGradient, 29.dp,
                    (if (contactSuggestionsExpanded) 62468 else 62591).toChar(), fontSize = 12,
                ) {
                    onContactSuggestionsExpandedChange(!contactSuggestionsExpanded)
                    // contactSuggestionsExpanded still holds the value from before the flip, so
                    // contacts load only when the list is being opened and none have loaded yet.
                    if (!contactSuggestionsExpanded && contacts == null) model.loadCommunityContacts()
                }
            }
        }
    }
    // Suggestions appear only for managers who have opened them, and leave out anyone already in
    // the channel.
    if (canManage && showContactSuggestions) {
        val memberIds = channelMembers.mapTo(HashSet()) { it.id }
        communityContacts(contacts.orEmpty().filter { it.id !in memberIds }, addContactIds, palette, writable, inviteStyle = true, onToggle = onAddContactIdsChange)
        // writable fills the isOwner parameter, so adding needs a writable state and at least one
        // chosen contact.
        item { communityChannelSettingsInviteItem(writable, model) { addContactIds } }
    }
    // Managers in a writable state can remove members. true marks the removal as a channel one.
    communityMembers(channelMembers, palette, canManage && writable, true) { model.removeMessengerCommunityMember(it, true) }
    // Only community administrators get the delete button. It is disabled while the delete dialog
    // is already open.
    if (community.administrator) {
        item { communityChannelSettingsDeleteItem(writable && !showDeleteChannel) { onDeleteChannelChange(true) } }
    }
}

/** The material icon a task field names ("search", "close"). */
internal fun taskIcon(name: String): ImageVector = when (name) {
    "search" -> Icons.Default.Search
    else -> Icons.Default.Close
}
