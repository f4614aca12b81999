package com.bravilia.aa.nativeapp

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

private const val TYPE_DIRECT = "direct"

private const val MESSAGE_KIND_SYSTEM = "system"

private fun isComposerFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

// Flips the flag: either moves focus into the field and shows the keyboard,
// or clears focus and hides the keyboard.
private fun toggleComposerFocus(
    requester: FocusRequester,
    controller: SoftwareKeyboardController?,
    manager: FocusManager,
    state: MutableState<Boolean>,
) {
    // Focus is only requested when the flag is true; the flag is set after focus is cleared.
    if (isComposerFocused(state)) {
        setComposerFocused(state, false)
        requester.requestFocus()
        controller?.show()
    } else {
        manager.clearFocus()
        controller?.hide()
        setComposerFocused(state, true)
    }
}

@Composable
private fun MessengerBodyText(content: String, color: Color) {
    // Keyed on content, so the emoji-only check runs again only when the text changes, not on
    // every recomposition.
    val emojiOnly = remember(content) { messengerEmojiOnly(content) }
    // Emoji-only messages render at 48sp with a tighter 1.2 factor; ordinary text uses 15sp with
    // 1.35.
    val fontSize = if (emojiOnly) 48.sp else 15.sp
    val lineHeight = messengerHistoryLineHeight(
        fontSize,
        if (emojiOnly) 1.2f else 1.35f,
    )
    BasicText(
        text = content,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontFamily = storefrontFont,
            lineHeight = lineHeight,
            lineHeightStyle = messengerHistoryLineStyle,
        ),
    )
}

@Composable
internal fun inboxPreview(conversation: ChatConversation): String {
    // A conversation with no last message shows the empty-inbox string.
    val last = conversation.lastMessage ?: return stringResource(R.string.messenger_inbox_empty)
    // Removed is checked before the type, so a removed message never reveals its kind or text.
    if (last.removed) return stringResource(R.string.messenger_removed)
    return when (last.type) {
        MESSAGE_KIND_SYSTEM -> {
            val call = last.callHistoryLink()
            when {
                call == null -> stringResource(R.string.messenger_system_preview)
                // A call link without a title still gets a call preview, just without the name.
                call.title == null -> stringResource(R.string.messenger_call_started_preview)
                else -> stringResource(R.string.messenger_call_preview, call.title)
            }
        }
        "image" -> stringResource(R.string.messenger_photo_preview)
        "voice" -> stringResource(R.string.messenger_voice_preview)
        "file" -> stringResource(R.string.messenger_file_preview)
        else -> {
            val text = last.text.orEmpty()
            // Group previews prefix the author's first word, so author "A B" with text "hi" gives
            // "A: hi"; a null author gives ": hi".
            if (conversation.type == TYPE_DIRECT) text
            else "${last.author.orEmpty().substringBefore(' ')}: $text"
        }
    }
}

@Composable
private fun label(message: ChatMessage): String = when {
    message.removed -> stringResource(R.string.messenger_removed)
    // Text wins over type, so an image or file that has text shows that text.
    message.text != null -> message.text
    message.type == "image" -> stringResource(R.string.messenger_photo)
    message.type == "voice" -> stringResource(R.string.messenger_voice)
    message.type == "file" -> stringResource(R.string.messenger_file)
    else -> ""
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedMessage(state: MutableState<ChatMessage?>, value: ChatMessage?) {
    state.value = value
}

private fun setSelectedTabIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun messageAction(state: State<(() -> Unit)?>): (() -> Unit)? = state.value
