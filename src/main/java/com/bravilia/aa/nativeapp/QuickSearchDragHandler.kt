/*
 * Lets the user drag the quick-search panel and docks it to a side when it is released past an
 * edge. Drag start copies the actual position into dragPosition, collapses and undims the panel,
 * and cancels voice. Each move shifts that working copy. Release picks the edge, writes the result
 * to saved and to settings, then clears the drag state. Both end and cancel increment fadeCycle,
 * the counter dimAfterDelay needs to be positive before it dims.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class QuickSearchDragHandler(
    private val voice: QuickSearchVoice,
    private val actualPosition: State<QuickPanelPosition>,
    private val dragPosition: MutableState<QuickPanelPosition?>,
    private val dragging: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val dimmed: MutableState<Boolean>,
    private val maxX: Float,
    private val settings: MobileSettingsStore,
    private val saved: MutableState<QuickPanelPosition?>,
    private val fadeCycle: MutableState<Int>,
    private val viewportWidth: Float,
    private val maxY: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pixel deltas pass through toDp before they are added, so positions stay in dp. x is
        // clamped to -52 up to viewportWidth-20, with that upper bound floored at 0, which lets
        // the panel hang off the left side. y is clamped to 0 to maxY. For example, x 10 with a
        // delta of -80 dp gives -52.
        detectDragGestures(
            onDragStart = {
                dragPosition.value = actualPosition.value
                dragging.value = true
                expanded.value = false
                dimmed.value = false
                voice.cancel()
            },
            onDragEnd = {
                val position = dragPosition.value ?: actualPosition.value
                val edge = when {
                    // Only x decides the edge. A negative x, reachable through the -52 clamp,
                    // docks left. x above maxX docks right. Anything in between stays Free.
                    position.x < 0.0f -> QuickPanelEdge.Left
                    position.x > maxX -> QuickPanelEdge.Right
                    else -> QuickPanelEdge.Free
                }
                saved.value = position.copy(edge = edge)
                settings.saveQuickPanelPosition(checkNotNull(saved.value))
                dragPosition.value = null
                dragging.value = false
                fadeCycle.value = fadeCycle.value + 1
            },
            onDragCancel = {
                dragPosition.value = null
                dragging.value = false
                fadeCycle.value = fadeCycle.value + 1
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val position = dragPosition.value ?: actualPosition.value
                dragPosition.value = position.copy(
                    x = (position.x + dragAmount.x.toDp().value).coerceIn(-52f, (viewportWidth - 20f).coerceAtLeast(0f)),
                    y = (position.y + dragAmount.y.toDp().value).coerceIn(0f, maxY),
                )
            },
        )
    }
}
