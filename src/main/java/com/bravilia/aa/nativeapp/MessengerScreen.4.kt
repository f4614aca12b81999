package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessengerPendingText(
    text: PendingChatText,
    retry: (String) -> Unit,
    session: Session,
    palette: TaskPalette,
    model: SessionViewModel,
    playback: ChatVoicePlayback,
    scaleIcons: Boolean,
) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp),
    horizontalAlignment = Alignment.End,
) {
    // The bubble is capped at 75% of the screen width, so a 400dp screen allows 300dp.
    Column(
        Modifier
            .widthIn(max = LocalConfiguration.current.screenWidthDp.dp * 0.75f)
            .background(messengerBubbleColor(true, palette.dark), messengerBubbleShape(true))
            .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        text.quote?.let { Text(it, color = palette.muted, fontFamily = storefrontFont, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        text.voice?.let { voice -> ChatVoiceMessage(text.id, voice.duration, palette, playback) { model.localChatVoice(session, voice.id) } }
        ChatMessagePhotos(session, text.photoIds) { model.localChatPhoto(session, it) }
        // A pending voice message shows no body text.
        if (text.voice == null && text.content.isNotEmpty()) MessengerBodyText(text.content, color = palette.ink)
        // Keyed on createdAt so the time is formatted again only when the timestamp changes, not
        // on every recomposition.
        val sent = remember(text.createdAt) {
            // Always a 24-hour clock in the device's default time zone; Locale.ROOT keeps digits
            // and format the same in every locale.
            SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(text.createdAt))
        }
        // A retry handler is passed only for failed messages; otherwise the footer shows Sending
        // with no retry.
        MessengerBubbleFooter(
            sent,
            dashedReaction = false,
            delivery = if (text.failed) ChatDelivery.Failed else ChatDelivery.Sending,
            palette = palette,
            scale = scaleIcons,
            onRetry = if (text.failed) {{ retry(text.id) }} else null,
        )
    }
}
