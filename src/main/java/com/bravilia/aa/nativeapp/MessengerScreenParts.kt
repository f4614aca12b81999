/*
 * Builds the composables that draw the conversation header, the composer's photo flow and the
 * group panel. rememberChatPhotoActions owns the camera and picker launchers, and both hand their
 * URIs to the model's attachChatPhotos. The attachment sheet and the photo button only call the
 * callbacks they are given. Drafted photos come back through messenger.photoDrafts, and message
 * photos render through ChatPhotoTile, which fills in each bitmap from a suspend loader. The group
 * sheet keeps name, description and invite edits in local state and passes them to the model only
 * when a button is pressed.
 */
package com.bravilia.aa.nativeapp

// Parts that MessengerScreen and its rows call and that no other file holds: the conversation's
// header avatar, the attachment sheet, photo drafts and message photos, the photo actions
// (camera and picker) and the group sheet.

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/** The open conversation's round avatar in the header; a group's opens its panel. */
@Composable
internal fun MessengerHeaderAvatar(conversation: ChatConversation, textScale: Float, accent: Color, open: () -> Unit) {
    // firstOrNull gives null for an empty title, which falls back to "?". A title of "design"
    // shows "D".
    val initial = conversation.title.firstOrNull()?.uppercase() ?: "?"
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(accent)
            .clickable(enabled = conversation.hasGroupInfo, role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        // The 15 sp base follows textScale: at 1.2 the letter is drawn at 18 sp.
        Text(initial, color = Color.White, fontSize = (15 * textScale).sp, fontWeight = FontWeight.Bold)
    }
}

/** The conversation header's group info button beside the call button; opens the group panel. */
@Composable
internal fun MessengerGroupInfoButton(tint: Color, open: () -> Unit) {
    // The label is read here because stringResource is composable and cannot run inside the
    // semantics block. It gives the glyph-only button its accessible name.
    val label = stringResource(R.string.messenger_group_info)
    Box(
        Modifier
            .size(44.dp)
            .semantics { contentDescription = label }
            .clickable(role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph('\uf431', tint, 22)
    }
}

/** Camera and gallery for the composer's attachment menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessengerAttachmentSheet(
    palette: TaskPalette,
    scaleIcons: Boolean,
    close: () -> Unit,
    takePhoto: () -> Unit,
    pickPhotos: () -> Unit,
) {
    // The background follows palette.dark. Dismissing the sheet calls close, while the rows below
    // call only takePhoto or pickPhotos, so closing after a choice is up to those callbacks.
    ModalBottomSheet(onDismissRequest = close, containerColor = if (palette.dark) Color(0xFF1C1C1E) else Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MessengerAttachmentRow('\uf3ff', stringResource(R.string.messenger_attach_camera), palette, scaleIcons, takePhoto)
            MessengerAttachmentRow('\uf30d', stringResource(R.string.messenger_attach_gallery), palette, scaleIcons, pickPhotos)
        }
    }
}

/**
 * One row of the attachment sheet. It is clipped before clickable so the press ripple keeps the
 * rounded corners, and padded after clickable so the padding is part of the touch area.
 */
@Composable
private fun MessengerAttachmentRow(symbol: Char, label: String, palette: TaskPalette, scaleIcons: Boolean, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = open).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph(symbol, Color(0xFF3B82F6), 22, scaleWithText = scaleIcons)
        Text(label, color = palette.ink, fontSize = 16.sp, fontFamily = storefrontFont)
    }
}

/** The composer's photo button: opens the attachment menu. */
@Composable
internal fun ChatPhotoButton(enabled: Boolean, palette: TaskPalette, scaleIcons: Boolean, open: () -> Unit) {
    val label = stringResource(R.string.messenger_photo)
    Box(
        Modifier
            .size(36.dp)
            .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7), RoundedCornerShape(10.dp))
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the click is off and the glyph switches to palette.muted, so the state is
        // visible without any text.
        ReportGlyph('\uf3ff', if (enabled) Color(0xFF3B82F6) else palette.muted, 20, scaleWithText = scaleIcons)
    }
}

/** The photos waiting in the composer, each removable. */
@Composable
internal fun ChatPhotoDrafts(messenger: SessionScreen.Messenger, model: SessionViewModel, scaleIcons: Boolean) {
    val drafts = messenger.photoDrafts
    // The early return emits nothing, so the composer gets no empty row and no 8 dp top gap when
    // no photo is drafted.
    if (drafts.isEmpty()) return
    LazyRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each draft string is its own item key, so removing one keeps the state of the others.
        // Drafts must be distinct, because LazyRow requires unique keys.
        items(drafts.size, key = { drafts[it] }) { index ->
            ChatPhotoDraftItem(drafts, index, messenger.home.session, model, messenger, scaleIcons)
        }
    }
}

/** A message's photos, loaded one by one. */
@Composable
internal fun ChatMessagePhotos(
    session: Session,
    photos: List<String>,
    offline: Boolean = false,
    loadPhoto: suspend (String) -> File,
) {
    // Nothing is drawn for a message without photos, so no bottom padding is added either.
    if (photos.isEmpty()) return
    Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The index goes to the tile only to number its accessibility label.
        photos.forEachIndexed { index, photo ->
            ChatPhotoTile(
                session = session,
                id = photo,
                index = index,
                modifier = Modifier.size(200.dp),
                previewEdge = if (offline) 256 else 512,
                borderWidth = 0.dp,
                load = { loadPhoto(photo) },
            )
        }
    }
}

/** One photo: its bitmap once [load] gives the file. */
@Composable
internal fun ChatPhotoTile(
    session: Session,
    id: String,
    index: Int,
    modifier: Modifier,
    previewEdge: Int,
    borderWidth: Dp,
    load: suspend () -> File?,
) {
    // Starts as null and reruns the loader whenever session, id or previewEdge changes, cancelling
    // the previous run. The load lambda is not a key, so a new lambda with the same id does not
    // reload. Until a bitmap arrives, the tile shows only its background fill.
    val bitmap by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, session, id, previewEdge) {
        value = loadChatPhotoBitmap(load, previewEdge)
    }
    // Numbers are 1-based, so the first photo gets the label with 1.
    val label = stringResource(R.string.messenger_photo_number, index + 1)
    // borderWidth is used as the corner radius of the clip. ChatMessagePhotos passes 0.dp, so its
    // tiles have square corners.
    Box(
        modifier.clip(RoundedCornerShape(borderWidth)).background(Color(0x1F8E8E93)).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The image has no description of its own because the Box already carries the label. Crop
        // fills the tile and cuts off whatever overflows.
        bitmap?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
internal fun rememberChatPhotoActions(conversationId: String, model: SessionViewModel): ChatPhotoActions {
    val context = LocalContext.current
    // Only the path is built here; the directory is created lazily by the camera action.
    val directory = File(context.cacheDir, "chat-camera")
    // Only the name is saved, so it survives recreation while the camera is open.
    val pending = rememberSaveable(conversationId) { mutableStateOf<String?>(null) }
    // getUriForFile throws IllegalArgumentException unless this authority matches a FileProvider
    // declared in the manifest that covers the cache directory.
    val authority = "${context.packageName}.culinary.camera"
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pending.value?.let { File(directory, it) }
        pending.value = null
        // Without a pending name there is no file to attach or delete.
        if (file == null) return@rememberLauncherForActivityResult
        // On success, both the content URI and the File go to attachChatPhotos. On cancel or
        // failure, the empty temporary file is deleted so unused captures do not pile up in the
        // cache.
        if (saved) model.attachChatPhotos(listOf(FileProvider.getUriForFile(context, authority, file)), file) else file.delete()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) model.attachChatPhotos(uris.take(chatPhotoLimit), null)
    }
    // Rebuilt only when the conversation or model changes. pending is keyed by the same
    // conversationId, so the holder captured here is the one the camera result reads.
    return remember(conversationId, model) {
        ChatPhotoActions(
            camera = {
                try {
                    // isDirectory short-circuits mkdirs when the directory exists. A failed mkdirs
                    // is turned into an IOException so it takes the same path as a failing
                    // createTempFile.
                    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot prepare chat camera")
                    // createTempFile picks a unique name such as capture-123456.jpg, so repeated
                    // shots do not overwrite each other.
                    val target = File.createTempFile("capture-", ".jpg", directory)
                    // The name is stored before the launch so the result can find the file even
                    // after the activity is recreated while the camera is open.
                    pending.value = target.name
                    camera.launch(FileProvider.getUriForFile(context, authority, target))
                } catch (_: IOException) {
                    // An IOException while preparing the file skips the launch and leaves no
                    // pending name.
                    pending.value = null
                }
            },
            pick = { picker.launch("image/*") },
        )
    }
}

/** A group's panel: its name and description (its administrator edits them), members, invites and leaving it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessengerGroupSheet(
    conversation: ChatConversation,
    screen: SessionScreen.Messenger,
    panel: MessengerGroupPanel,
    palette: TaskPalette,
    model: SessionViewModel,
) {
    // Remembered because the gradient is constant for the sheet's lifetime.
    val avatarFill = remember { Brush.horizontalGradient(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6))) }
    val members = conversation.members
    // Built on each composition and invoked below with the item scope and the member index for
    // every member row.
    val row = MessengerGroupSheetMemberItem(members, screen, model, avatarFill, palette)
    val admin = conversation.isAdministrator(screen.home.session.profile.id)
    // Editing requires being the group's administrator, being online and no save in progress.
    // Non-administrators see the fields filled in but disabled.
    val writable = admin && !screen.home.offline && !panel.saving
    // The group name is preferred, with the title as fallback. Keying by id and title resets the
    // text, and drops unsaved edits, when the group or its title changes.
    var name by remember(conversation.id, conversation.title) { mutableStateOf(conversation.groupName ?: conversation.title) }
    // A null description starts as an empty field, reset on the same kind of key change as the
    // name.
    var description by remember(conversation.id, conversation.description) { mutableStateOf(conversation.description.orEmpty()) }
    // The invite selection is keyed only by group id, so it survives edits to name and
    // description.
    var invited by remember(conversation.id) { mutableStateOf(emptySet<String>()) }
    // A HashSet gives constant-time membership checks for the contact filter below.
    val memberIds = members.mapTo(HashSet()) { it.id }
    // Contacts who are already members are left out. With contacts A, B and C where B is a member,
    // A and C remain.
    val candidates = panel.contacts.filter { it.id !in memberIds }
    ModalBottomSheet(onDismissRequest = model::closeMessengerGroupPanel, containerColor = if (palette.dark) Color(0xFF1C1C1E) else Color.White) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = writable, singleLine = true,
                    label = { Text(stringResource(R.string.messenger_group_name)) })
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), enabled = writable,
                    label = { Text(stringResource(R.string.messenger_group_description)) })
                if (admin) {
                    // Disabled for a blank name such as "   ". The name and description are sent
                    // exactly as typed.
                    TextButton(onClick = { model.editMessengerGroup(name, description) }, enabled = writable && name.isNotBlank()) {
                        Text(stringResource(R.string.storefront_manage_save))
                    }
                }
                Text(stringResource(R.string.messenger_group_members_subtitle, members.size), color = palette.muted, fontSize = 13.sp)
            }
            // Member rows are keyed by member id, which must be unique within the group.
            items(members.size, key = { members[it].id }) { index -> row(this, index) }
            if (admin && candidates.isNotEmpty()) {
                // The prefix keeps invite keys in a separate key space from the member rows' bare
                // ids.
                items(candidates.size, key = { "invite:" + candidates[it].id }) { index ->
                    val contact = candidates[index]
                    val chosen = contact.id in invited
                    Text(
                        contact.name,
                        Modifier.fillMaxWidth()
                            .clickable(enabled = writable) { invited = if (chosen) invited - contact.id else invited + contact.id }
                            .background(if (chosen) Color(0x336366F1) else Color.Transparent, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        color = palette.ink,
                        fontFamily = storefrontFont,
                    )
                }
                item {
                    // Hands the chosen ids to the model, then clears the local selection straight
                    // away.
                    TextButton(onClick = { model.inviteMessengerGroup(invited); invited = emptySet() }, enabled = writable && invited.isNotEmpty()) {
                        Text(stringResource(R.string.messenger_group_invite))
                    }
                }
            }
            item {
                TextButton(
                    onClick = remember(model) { MessengerGroupLeaveAction(model) },
                    enabled = !screen.home.offline && !panel.saving,
                ) {
                    Text(stringResource(R.string.messenger_group_leave), color = Color(0xFFEF4444))
                }
            }
        }
    }
}
