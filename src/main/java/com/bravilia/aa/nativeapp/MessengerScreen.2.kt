package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Closes the attachment menu; brings the keyboard back only when asked and when it was open before.
private fun closeAttachments(
    model: SessionViewModel,
    messenger: SessionScreen.Messenger,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    restoreIme: Boolean
) {
    model.setChatAttachmentMenu(null)
    // Both flags must hold, and a null attachmentMenuRestoreIme counts as false, so the keyboard
    // stays hidden unless it was recorded open before the menu.
    if (messenger.attachmentMenuRestoreIme == true && restoreIme) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }
}

// Bumps the counter when the view model accepted the reply target.
private fun startReply(model: SessionViewModel, replyCount: MutableIntState, message: ChatMessage) {
    // The counter moves only when the view model accepts the target, so a rejected reply triggers
    // nothing keyed on the count.
    if (model.replyToChatMessage(message)) {
        replyCount.intValue = replyCount.intValue + 1
    }
}

@Composable
internal fun MessengerCallRow(
    conversation: ChatConversation,
    alpha: Float,
    tint: Color,
    model: SessionViewModel
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The exact float test passes true for any alpha but 1f, even 0.99f. The lambda is rebuilt
        // only when model or conversation changes.
        MessengerCallEntry(
            conversation.title,
            true,
            tint,
            44,
            LocalArtLegend.current,
            alpha != 1f,
            remember(model, conversation) { { model.dialMessenger(conversation) } }
        )
        if (conversation.hasGroupInfo) {
            MessengerGroupInfoButton(
                tint,
                remember(model) { model::groupInfoAction }
            )
        }
    }
}

@Composable
internal fun MessengerSystemMessage(
    text: String,
    palette: TaskPalette
) {
    val backdropColor = Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E5EA)
    // copy replaces the opaque 0xFF alpha of either backdrop color with 0.6.
    val backdropAlpha = 0.6f

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Text(
            text,
            modifier = Modifier
                .background(backdropColor.copy(alpha = backdropAlpha), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            color = palette.muted,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = storefrontFont
        )
    }
}
