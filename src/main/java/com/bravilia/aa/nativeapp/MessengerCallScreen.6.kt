package com.bravilia.aa.nativeapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the invite button uses this gradient; the other buttons use translucent white.
 */
private val callHalo = Brush.linearGradient(listOf(Color(0xFF4F46E5), Color(0xFF8B5CF6)))

// Top bar of the active call: minimize button and, once joined, chat, people, devices and invite buttons.
@Composable
private fun AnimatedVisibilityScope.ActiveCallContent(
    contentPadding: PaddingValues,
    enabled: Boolean,
    calls: MessengerCalls,
    view: MessengerCallView,
    controlsVisible: MutableState<Boolean>,
    panelVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(callTopShade)
            .padding(top = contentPadding.calculateTopPadding())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Labels are resolved here because stringResource is composable and cannot be called
        // inside the non-composable semantics lambda.
        val minimizeLabel = stringResource(R.string.messenger_call_minimize)
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.1f))
                .semantics { contentDescription = minimizeLabel }
                .clickable(enabled = enabled, role = Role.Button) { calls.minimized = true },
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf37d', Color.White, 17)
        }
        // Before joining, only the minimize button is shown, and SpaceBetween keeps it at the
        // start edge.
        if (view.joined) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val chatLabel = stringResource(R.string.messenger_call_chat)
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = chatLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            chatClick(calls, view, panelVisible, lastInteraction)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf8c0', Color.White, 17)
                    // The badge only appears for a positive unread count. Zero shows the bare
                    // glyph.
                    if (view.unread > 0) {
                        Text(
                            view.unread.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.TopEnd),
                        )
                    }
                }
                // Read alongside the people label for the same reason: it must be resolved during
                // composition, before the click and semantics lambdas.
                val devicesLabel = stringResource(R.string.messenger_call_devices)
                val peopleLabel = stringResource(R.string.messenger_call_people)
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = peopleLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            peopleClick(calls, view, panelVisible, lastInteraction)
                        }
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf741', Color.White, 17)
                    // The count is one more than view.members, so an empty members list still
                    // shows 1.
                    Text(
                        (view.members.size + 1).toString(),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .semantics { contentDescription = devicesLabel }
                        .clickable(enabled = enabled, role = Role.Button) {
                            // The devices button opens no panel. It records the interaction first,
                            // then forces the call controls visible.
                            bumpControls(panelVisible, lastInteraction)
                            setControlsShown(controlsVisible, true)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf7ec', Color.White, 17)
                }
                val inviteLabel = stringResource(R.string.messenger_call_invite)
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(callHalo)
                        .semantics { contentDescription = inviteLabel }
                        .clickable(enabled = enabled && !view.loadingInvites, role = Role.Button) {
                            inviteClick(calls, panelVisible, lastInteraction)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf489', Color.White, 17)
                }
            }
        }
    }
}
