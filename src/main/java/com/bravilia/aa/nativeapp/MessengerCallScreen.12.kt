package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val callBlue = Color(0xFF3B82F6)
private val callMuted = Color(0xFF3A3A3C)

/**
 * Side chat panel of the call screen: a header with a close button, the
 * message list, and a draft field with a send button.
 */
@Composable
private fun CallChatPanel(
    view: MessengerCallView,
    calls: MessengerCalls,
    modifier: Modifier,
) {
    val state = rememberLazyListState()
    // Keyed on the message count, so this reruns only when a message is added or removed, not when
    // one is edited in place. The guard matters because lastIndex is -1 on an empty list.
    LaunchedEffect(view.chat.size) {
        if (view.chat.isNotEmpty()) state.scrollToItem(view.chat.lastIndex)
    }

    // widthIn comes first, so the width is min(90% of the available width, 380dp). At 360dp that
    // gives 324dp; at 600dp it gives 380dp.
    Column(
        modifier = modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth(0.9f)
            .fillMaxHeight()
            .background(Color(0xFF1C1C1E))
            .padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.messenger_call_chat),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
            TextButton(onClick = { calls.showChat(false) }) {
                Text("✕", color = Color.White)
            }
        }
        // weight(1f) gives the list the height left over, keeping the composer pinned at the
        // bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Message ids must be unique within the chat: LazyColumn rejects duplicate keys.
            // Stable keys also keep each bubble tied to its message as the list grows.
            items(
                view.chat,
                key = { msg -> msg.id },
            ) { msg ->
                ChatBubble(msg)
            }
        }
        // ── Composer ────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // stringResource is composable and cannot be called inside the semantics block, so the
            // text is read here first.
            val hint = stringResource(R.string.messenger_call_chat_hint)
            // The field is controlled: typed text appears only after calls.draft updates
            // view.draft.
            BasicTextField(
                value = view.draft,
                onValueChange = calls::draft,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 38.dp)
                    .background(callMuted, RoundedCornerShape(12.dp))
                    .semantics { contentDescription = hint }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(callBlue),
                maxLines = 3,
                decorationBox = { inner ->
                    if (view.draft.isEmpty()) {
                        // The hint is drawn before inner() so the cursor renders on top of it. It
                        // disappears once the draft has any character, even a space.
                        Text(hint, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                    }
                    inner()
                },
            )
            val send = stringResource(R.string.messenger_call_send)
            // Sending is disabled for whitespace-only drafts and while a send is in flight, which
            // stops double submits. The glyph has no text, so the semantics label names the
            // button.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(callBlue, CircleShape)
                    .semantics { contentDescription = send }
                    .clickable(
                        enabled = view.draft.isNotBlank() && !view.sending,
                        role = Role.Button,
                        onClick = calls::send,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uF734', Color.White, 18)
            }
        }
    }
}
