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
                remember(model) { model::openMessengerGroupPanel }
            )
        }
    }
}
