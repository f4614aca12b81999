/*
 * Maps Compose tap gestures on a checkpoint tile to callbacks: a tap runs the primary action, a
 * double tap the secondary action and a long press the manage action.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The plain lambdas only decide which gestures are registered, while the State holders are read
 * when a gesture fires, so handlers call the latest callbacks without restarting detection.
 */
internal class CulinaryCheckpointTileGesture(
    private val secondary: (() -> Unit)?,
    private val manage: (() -> Unit)?,
    private val latestSecondary: State<(() -> Unit)?>,
    private val latestManage: State<(() -> Unit)?>,
    private val latestPrimary: State<(() -> Unit)?>,
) : PointerInputEventHandler {
    // Double tap and long press are only detected when their actions are present.
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onDoubleTap = secondary?.let { { _: Offset -> latestSecondary.value?.invoke() } },
        onLongPress = manage?.let { { _: Offset -> latestManage.value?.invoke() } },
        onTap = { _: Offset -> latestPrimary.value?.invoke() },
    )
}
