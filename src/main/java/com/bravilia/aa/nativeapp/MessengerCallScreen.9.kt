package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dark fill shows behind the avatar and around video that does not fill the tile.
 */
private val callVideoBackground = Color(0xFF1C1C1E)

@Composable
private fun CallParticipants(
    view: MessengerCallView,
    home: SessionScreen.Home,
    model: SessionViewModel,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Two tiles per row once more than one member is in the call
        val rows = view.members.chunked(if (view.members.size > 1) 2 else 1)
        // Every row takes weight 1f, so rows split the height equally. Five members give chunks
        // [a,b],[c,d],[e]: three rows of one third each, and the lone last tile spans the full
        // width because its box is the row's only weight.
        for (rowMembers in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (member in rowMembers) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(callVideoBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        val track = view.remoteVideo[member.id]
                        val egl = view.egl
                        // Computed once because it drives both the video choice and the sharing
                        // glyph in the name label.
                        val screen = member.id in view.remoteScreen
                        // A track alone is not enough. The tile shows video only when the member
                        // is also listed as sharing a screen or camera, and an EGL context exists.
                        // Otherwise it falls back to the avatar.
                        if (track != null && egl != null &&
                            (screen || member.id in view.remoteCamera)
                        ) {
                            CallVideo(
                                track,
                                egl,
                                false,
                                Modifier.fillMaxSize()
                            )
                        } else {
                            CallAvatar(
                                member.name,
                                member,
                                home,
                                72.dp,
                                model
                            )
                        }
                        // Declared after the video or avatar so the label draws on top of it,
                        // pinned bottom-start, while the muted badge takes bottom-end.
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(8.dp)
                                .background(
                                    Color.Black.copy(alpha = 0.45f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (screen) {
                                val sharing = stringResource(
                                    R.string.messenger_call_screen_sharing
                                )
                                // The content description lets screen readers announce the sharing
                                // state that the glyph only shows visually.
                                ReportGlyph(
                                    '\uf625',
                                    Color(0xFF22C55E),
                                    12,
                                    Modifier.semantics { contentDescription = sharing }
                                )
                            }
                            // Falls back to the member id when the name is empty, so the label is
                            // never blank.
                            Text(
                                text = member.name.ifEmpty { member.id },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = storefrontFont
                                )
                            )
                        }
                        if (member.id in view.remoteMuted) {
                            CallMutedBadge(
                                stringResource(
                                    R.string.messenger_call_remote_microphone_muted,
                                    member.name
                                ),
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
