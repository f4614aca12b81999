package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val callBlue = Color(0xFF3B82F6)
private val callMuted = Color(0xFF3A3A3C)
private val callVideoBackground = Color(0xFF1C1C1E)
private val callRed = Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFDC2626)))
private val callGreen = Brush.linearGradient(listOf(Color(0xFF4ADE80), Color(0xFF16A34A)))
private val callHalo = Brush.linearGradient(listOf(Color(0xFF4F46E5), Color(0xFF8B5CF6)))
internal val callShade = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .72f)))
internal val callTopShade = Brush.verticalGradient(listOf(Color.Black.copy(alpha = .72f), Color.Transparent))
private val callSpeaker = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706)))
private val callVideoEnabled = Brush.linearGradient(listOf(callBlue, Color(0xFF2563EB)))
private val callScreenEnabled = Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED)))
// Saves the preview placement as width, left and top.
private val callPreviewSaver = listSaver<CallPreviewPlacement, Any>(
    save = { listOf(it.width, it.left, it.top) },
    restore = {
        CallPreviewPlacement(
            width = (it[0] as Number).toFloat(),
            left = (it[1] as Number).toFloat(),
            top = (it[2] as Number).toFloat(),
        )
    },
)

/**
 * The call button that dials [title]. It stays visible, greyed out, when not [enabled].
 */
@Composable
fun MessengerCallEntry(
    title: String,
    enabled: Boolean,
    color: Color = Color(0xFF1D4ED8),
    size: Int = 36,
    legend: ArtLegendController? = null,
    scaleIconWithText: Boolean = true,
    dial: () -> Unit,
) {
    // The title goes into the spoken description, so screen readers name the person the button
    // dials.
    val description = stringResource(R.string.messenger_call_dial_person, title)
    Box(
        modifier = Modifier
            .size(size.dp)
            .semantics { contentDescription = description }
            .artLegendButton(legend, enabled, dial),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the icon is dimmed to 45% alpha rather than hidden.
        ReportGlyph('\uf4b9', color.copy(alpha = if (enabled) 1f else .45f), 22, scaleTextWithIcon = scaleIconWithText)
    }
}

@Composable
fun MessengerCallGlyphButton(
    icon: Char,
    label: String,
    background: Brush,
    modifier: Modifier = Modifier,
    foreground: Color = Color.White,
    selected: Boolean = false,
    legend: ArtLegendController? = null,
    action: () -> Unit,
) {
    // A fixed 74dp circle. The border turns blue only when selected, and otherwise stays a faint
    // white ring.
    Box(
        modifier = modifier
            .size(74.dp)
            .clip(CircleShape)
            .background(background)
            .border(1.dp, if (selected) iOSBlue else Color.White.copy(alpha = .36f), CircleShape)
            .artLegendButton(
                label = label,
                controller = legend,
                action = action,
            ),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(icon, foreground, 30)
    }
}

@Composable
internal fun CallRemoteSurface(
    modifier: Modifier = Modifier,
) {
    CallVideoSurface(
        stream = activeCallVideoStreams.remote,
        modifier = modifier,
        trackSlot = "remote",
        mirror = false,
    )
}

@Composable
internal fun CallLocalPreviewSurface(
    modifier: Modifier = Modifier,
) {
    // The local preview is mirrored like a mirror. The remote view keeps its true orientation.
    CallVideoSurface(
        stream = activeCallVideoStreams.local,
        modifier = modifier,
        trackSlot = "local",
        mirror = true,
    )
}

// Shows a placeholder while the stream has no video track.
@Composable
private fun CallVideoSurface(
    stream: MediaStream?,
    modifier: Modifier,
    trackSlot: String,
    mirror: Boolean,
) {
    // The black background shows behind the video view and behind the placeholder when there is no
    // stream.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        stream?.let {
            WebRTCVideoView(
                stream = it,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(RennConfig.COMPOSE_TEST_TAG),
                mirror = mirror,
                opaque = true,
            )
        }
        // Covers both a missing stream and a stream with no video track yet. In the second case
        // the video view is still drawn, and this column sits on top of it because it comes later
        // in the Box.
        if (stream?.getVideoTracks()?.firstOrNull() == null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                ReportGlyph('\uf4d8', .48f.let { Color.White.copy(alpha = it) }, 42)
                AppText(
                    stringResource(R.string.messenger_call_video_waiting),
                    Color.White.copy(alpha = .75f),
                    10,
                    FontWeight.Bold,
                )
                // This 1dp marker exists only while the slot shows the placeholder. Its tag
                // includes the slot name, so a test can tell a waiting local preview from a
                // waiting remote view.
                Box(
                    Modifier
                        .size(width = 1.dp, height = 1.dp)
                        .testTag("$RennConfig.COMPOSE_TEST_TAG.$trackSlot")
                )
            }
        }
    }
}

@Composable
private fun CallPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    foreground: Color = Color.White,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // A disabled pill keeps its colour at 45% alpha and ignores clicks. The clip comes before the
    // background so the fill is round. The padding comes after clickable, so the whole 48dp pill
    // is the touch target.
    AppText(
        text,
        foreground,
        13,
        FontWeight.Bold,
        modifier = modifier
            .height(48.dp)
            .clip(CircleShape)
            .background(if (enabled) color else color.copy(alpha = .45f))
            .clickable(enabled = enabled) { action() }
            .padding(horizontal = 22.dp, vertical = 14.dp),
    )
}
