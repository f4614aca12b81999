package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.min
import org.webrtc.EglBase
import org.webrtc.VideoTrack

private val callVideoBackground = Color(0xFF1C1C1E)

@Composable
private fun CallCameraPreview(
    track: VideoTrack,
    context: EglBase.Context,
    front: Boolean,
    muted: Boolean,
    placement: MutableState<CallPreviewPlacement>,
) {
    val label = stringResource(R.string.messenger_call_camera_preview)
    val mirrorLabel = stringResource(
        if (front) R.string.messenger_call_front_camera else R.string.messenger_call_back_camera
    )
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val areaWidth = maxWidth.value
        val areaHeight = maxHeight.value
        // The preview is 1.53 times as tall as it is wide, so its width is capped to keep the
        // height inside the area. For a 360 by 640 area: min(200, 360, 640 / 1.53 ≈ 418) = 200.
        val maxWidth = min(200f, min(areaWidth, areaHeight / 1.53f))
        // With no usable area, nothing is drawn.
        if (maxWidth <= 0f) return@BoxWithConstraints
        val minWidth = min(80f, maxWidth)

        // Clamps the preview into the available area; a negative left or top means "use the default corner".
        fun place(value: CallPreviewPlacement): CallPreviewPlacement {
            val targetWidth = value.width.coerceIn(minWidth, maxWidth)
            val maxLeft = (areaWidth - targetWidth).coerceAtLeast(0f)
            val maxTop = (areaHeight - 1.53f * targetWidth).coerceAtLeast(0f)
            // The default left puts the preview 14 from the right edge. With area width 360 and
            // width 200, maxLeft is 160, so left is 146.
            val left = (if (value.left < 0f) maxLeft - 14f else value.left).coerceIn(0f, maxLeft)
            val top = (if (value.top < 0f) 14f else value.top).coerceIn(0f, maxTop)
            return CallPreviewPlacement(targetWidth, left, top)
        }

        val currentPlacement = place(placement.value)
        // Keys rebuild the handler whenever the bounds or the state holder change.
        val onTransformation = remember(minWidth, maxWidth, areaWidth, areaHeight, placement, density) {
            { zoomChange: Float, panChange: Offset, _: Float ->
                val current = place(placement.value)
                val nextWidth = current.width * zoomChange
                // Pan deltas arrive in pixels while placements are stored in dp, so they are
                // converted before being added.
                val nextLeft = (current.left + with(density) { panChange.x.toDp().value })
                    .coerceAtLeast(0f)
                // Clamping the pan result at zero keeps place() from reading a value dragged past
                // the edge as a negative "use the default corner" request.
                val nextTop = (current.top + with(density) { panChange.y.toDp().value })
                    .coerceAtLeast(0f)
                placement.value = place(
                    CallPreviewPlacement(nextWidth, nextLeft, nextTop)
                )
            }
        }
        val transformState = rememberTransformableState(onTransformation)
        // The corner radius scales with width, e.g. 200 gives 12.5dp.
        val shape = RoundedCornerShape((currentPlacement.width / 16f).dp)
        Box(
            modifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .offset {
                    IntOffset(
                        x = currentPlacement.left.dp.roundToPx(),
                        y = currentPlacement.top.dp.roundToPx(),
                    )
                }
                .size(
                    width = currentPlacement.width.dp,
                    height = (currentPlacement.width * 1.53f).dp,
                )
                .clip(shape)
                .background(callVideoBackground)
                .border(1.2f.dp, Color.White.copy(alpha = 0.35f), shape)
                .transformable(transformState)
                .semantics { contentDescription = "$label, $mirrorLabel" },
        ) {
            // Padding matches the border width so the video stays inside the border.
            Box(modifier = Modifier.fillMaxSize().padding(1.2f.dp)) {
                CallVideo(
                    track,
                    context,
                    front,
                    Modifier.fillMaxSize(),
                )
                if (muted) {
                    CallMutedBadge(
                        label = stringResource(R.string.messenger_call_microphone_muted),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp),
                    )
                }
            }
        }
    }
}
