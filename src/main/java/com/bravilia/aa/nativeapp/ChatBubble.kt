/*
 * Draws one in-call chat message as a bubble at most 280 dp wide. The user's own messages sit on
 * the right in violet, while other people's messages sit on the left in translucent white under
 * the sender's name. Message text is always white.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One message of the in-call chat: own messages on the right in violet, others on the left under the sender's name. */
@Composable
internal fun ChatBubble(message: MessengerCallMessage) {
    // The Box fills the width so contentAlignment can push the bubble to either edge, and
    // message.own picks the side.
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (message.own) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.own) Color(0xFF7C3AED) else Color.White.copy(alpha = .14f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The sender's name is shown only on others' messages. Own messages are marked by
            // their side and colour instead.
            if (!message.own) Text(message.sender, color = Color.White.copy(alpha = .7f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(message.text, color = Color.White, fontSize = 15.sp)
        }
    }
}
