package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A horizontal-drag gesture over a [SettingsSegments] row that updates the [preview]
 * index as it slides and only selects the option once the finger lifts — scrubbing a
 * preview instead of selecting on every crossing. Only previews when the press lands on the
 * row's currently-selected segment; other drags are not consumed. */
internal class SettingsSegmentsPointerHandler(
    private val currentIndex: State<Int>,
    private val options: List<SettingOption>,
    private val rightToLeft: Boolean,
    private val preview: MutableState<Int?>,
    private val choose: State<(String) -> Unit>,
) : PointerInputEventHandler {
    private fun indexAt(scope: PointerInputScope, x: Float): Int? {
        // With no options or zero width there is no index. A null preview stops the drag from
        // updating or choosing anything.
        if (options.isEmpty() || scope.size.width == 0) return null
        // The index comes from the x position across the row. Example: width 300, 3 options, x 150
        // gives 1.5, so index 1. An x past either edge is clamped, so x 300 gives 2.
        var index = (x / scope.size.width * options.size).toInt().coerceIn(options.indices)
        // Mirrors the index so the first option sits on the right.
        if (rightToLeft) index = options.lastIndex - index
        return index
    }

    override suspend fun PointerInputScope.invoke() = detectHorizontalDragGestures(
        onDragStart = { offset ->
            val selectedIndex = currentIndex.value
            preview.value = indexAt(this, offset.x)?.let { index -> if (index == selectedIndex) selectedIndex else null }
        },
        onHorizontalDrag = { change, _ ->
            if (preview.value != null) {
                // This can only turn null when options or width are gone. In that case the rest of
                // the drag is ignored and nothing is chosen.
                preview.value = indexAt(this, change.position.x)
                // The drag is consumed only while previewing, so other drags still reach outer
                // handlers.
                change.consume()
            }
        },
        onDragEnd = {
            preview.value?.let { index -> choose.value(options[index].id) }
            preview.value = null
        },
        onDragCancel = { preview.value = null },
    )
}
