package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import kotlin.collections.firstOrNull
import kotlin.text.isBlank
import kotlin.text.isEmpty
import com.bravilia.aa.nativeapp.R

// Composer bar of the messenger screen: the reply draft, the attachment and voice controls,
// the text field and the emoji picker.
@Composable
private fun MessengerComposer(
    conversationId: String,
    messenger: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel,
    navInset: Dp,
    scale: Boolean,
    composerFocus: FocusRequester,
    gallerySlotModifier: Modifier,
    openAttachments: () -> Unit,
) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed by conversation, so switching chats closes the picker; being saveable, it also
    // survives configuration changes.
    var emojiOpen by rememberSaveable(conversationId) { mutableStateOf(false) }
    // Enabled only while the picker is open, so Back closes the picker instead of leaving the
    // screen.
    BackHandler(emojiOpen) {
        emojiOpen = false
    }
    if (messenger.replyTo != null) {
        val reply = messenger.replyTo
        // A removed message keeps its author in the draft bar but shows no text.
        val replyText = if (reply.removed) "" else label(reply)
        MessengerReplyDraft(
            reply.author,
            replyText,
            palette,
            !messenger.savingDraft,
            scale,
            remember(model) { { model.replyToChatMessage(null) } },
        )
    }
    Column(
        Modifier
            .fillMaxWidth()
            .dropShadow(RoundedCornerShape(0.dp), Shadow(
                radius = 10.dp,
                color = Color.Black.copy(alpha = if (palette.dark) 0.20f else 0.06f),
                offset = DpOffset(0.dp, (-3).dp),
            ))
            .background(if (palette.dark) Color(0xFF1C1C1E) else Color.White)
            .padding(horizontal = 12.dp)
    ) {
        // sendError holds a string resource id, not display text.
        messenger.sendError?.let {
            Text(stringResource(it), color = palette.muted, fontFamily = storefrontFont)
        }
        ChatPhotoDrafts(messenger, model, scale)
        messenger.voiceDraft?.let { voice ->
            ChatVoiceDraftChip(voice, !messenger.savingDraft, model::removeChatVoice)
        }
        messenger.voiceRecordingSince?.let { since ->
            ChatRecordingBar(since, palette, model)
        }
        if (messenger.preparingPhotos || messenger.voiceBusy)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(
            gallerySlotModifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (model.canAttachChatPhotos) {
                // Disabled once ten photo drafts exist, and also while saving or preparing photos.
                ChatPhotoButton(
                    !messenger.savingDraft && !messenger.preparingPhotos && messenger.photoDrafts.size < 10,
                    palette,
                    scale,
                    openAttachments,
                )
            }
            // This snapshot drives both the label and the glyph, so the two stay in agreement
            // within one composition.
            val emojiActive = emojiOpen
            val emojiLabel = stringResource(if (emojiActive) R.string.messenger_keyboard else R.string.messenger_emoji)
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                        RoundedCornerShape(10.dp),
                    )
                    .semantics(mergeDescendants = false) { contentDescription = emojiLabel }
                    .clickable(enabled = !messenger.savingDraft, role = Role.Button) {
                        // Switches between the emoji picker and the soft keyboard.
                        if (emojiOpen) {
                            emojiOpen = false
                            // Focus is requested before the keyboard is shown, because the
                            // keyboard attaches to the focused field. The field's onFocusChanged
                            // would also close the picker.
                            composerFocus.requestFocus()
                            keyboard?.show()
                        } else {
                            keyboard?.hide()
                            // Clearing focus means the next tap on the field counts as a focus
                            // gain, and onFocusChanged then closes the picker again.
                            focus.clearFocus()
                            emojiOpen = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    if (emojiActive) '\uf6d1' else '\uf7e3',
                    if (emojiActive) Color(0xFF3B82F6) else
                        if (palette.dark) Color(0xFFAEAEB2) else Color(0xFF8E8E93),
                    20,
                    scale = scale,
                )
            }
            val composerLabel = stringResource(R.string.messenger_text)
            val accentId = LocalMobileSettings.current["appearance_accent"]
            // An absent or unknown accent id gives null here, and the cursor falls back to
            // 0xFF007AFF.
            val accent = mobileAccents.firstOrNull { it.id == accentId }
            BasicTextField(
                value = messenger.composer,
                onValueChange = model::setChatComposer,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(composerFocus)
                    .onFocusChanged { if (it.isFocused) emojiOpen = false }
                    .background(
                        if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                        RoundedCornerShape(20.dp),
                    )
                    .semantics(mergeDescendants = false) { contentDescription = composerLabel },
                enabled = !messenger.savingDraft,
                textStyle = TextStyle(palette.ink, fontSize = 15.sp, fontFamily = storefrontFont),
                maxLines = 4,
                cursorBrush = SolidColor(Color(accent?.color ?: 0xFF007AFF)),
                decorationBox = { inner ->
                    Box(
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Checks for empty rather than blank, so the placeholder disappears as
                        // soon as any character, even a space, is typed.
                        if (messenger.composer.text.isEmpty()) {
                            BasicText(
                                stringResource(R.string.messenger_text_placeholder),
                                style = TextStyle(
                                    if (palette.dark) Color(0x4CEBEBF5) else Color(0x4C3C3C43),
                                    fontSize = 15.sp,
                                    fontFamily = storefrontFont,
                                ),
                            )
                        }
                        inner()
                    }
                },
            )
            // Whitespace-only text with no photo or voice draft counts as empty. A single space
            // hides the placeholder but still hides the send button.
            val emptyComposer = messenger.composer.text.isBlank() &&
                messenger.photoDrafts.isEmpty() && messenger.voiceDraft == null
            // Send appears only when there is content and no save, photo preparation, voice work
            // or recording is in progress.
            if (!(emptyComposer || messenger.savingDraft || messenger.preparingPhotos ||
                messenger.voiceBusy || messenger.voiceRecordingSince != null)) {
                val sendLabel = stringResource(R.string.messenger_send)
                val sendColor = Color(0xFF22C55E)
                val sendShape = RoundedCornerShape(10.dp)
                Box(
                    Modifier
                        .size(36.dp)
                        .dropShadow(sendShape, Shadow(
                            radius = 8.dp,
                            color = sendColor.copy(alpha = 0.30f),
                            offset = DpOffset(0.dp, 3.dp),
                        ))
                        .clip(sendShape)
                        .background(Brush.horizontalGradient(listOf(sendColor, Color(0xFF16A34A))))
                        .semantics(mergeDescendants = false) { contentDescription = sendLabel }
                        .clickable(role = Role.Button, onClick = model::sendChatMessage),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf366', Color.White, 20, scaleWithText = scale)
                }
            } else if (model.canAttachChatPhotos &&
                messenger.voiceRecordingSince == null &&
                !messenger.voiceBusy &&
                !messenger.savingDraft &&
                messenger.voiceDraft == null) {
                // This is gated on canAttachChatPhotos as well, and it is hidden while a voice
                // draft exists, so only one voice draft is held at a time.
                ChatVoiceRecordButton(model, !messenger.preparingPhotos, scale)
            } else {
                // Reserves the same 36dp as the buttons, so the text field width does not jump
                // when no trailing control is shown.
                Spacer(Modifier.size(36.dp))
            }
        }
    }
    // True when the IME bottom inset is taller than the navigation inset. For example, with
    // navInset 48dp at density 2 the threshold is 96px: with no keyboard (0px) the spacer stays,
    // and with an 800px keyboard it is dropped.
    val keyboardRaised = with(LocalDensity.current) {
        WindowInsets.ime.getBottom(this) > navInset.roundToPx()
    }
    if (!keyboardRaised) {
        Spacer(Modifier.height(navInset))
    }
    if (emojiOpen) {
        // Taps are ignored while a draft is saving, matching the disabled text field.
        MessengerEmojiPicker(
            palette.dark,
            { code ->
                if (!messenger.savingDraft) {
                    model.setChatComposer(insertMessengerEmoji(messenger.composer, code))
                }
            },
        )
    }
}
