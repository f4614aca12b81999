package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Longest gap, in ms, between two successive `up` events that still counts as a double tap. */
private const val SALES_DOUBLE_TAP_TIMEOUT_MS = 600L

/**
 * Handles single- and double-tap on the Daily Sales table body.
 *
 * A second tap whose `up` comes within [SALES_DOUBLE_TAP_TIMEOUT_MS] of the first `up`
 * runs [toggle]; otherwise [singleTap], if given, runs once that timeout has passed.
 */
private suspend fun CoroutineScope.salesTableDoubleTap(
    pointerInput: PointerInputScope,
    toggle: () -> Unit,
    singleTap: (() -> Unit)?,
) {
    // Kept outside awaitEachGesture so the last `up` time and the pending single-tap job carry
    // over from one gesture to the next.
    var lastUpUptime: Long? = null
    var singleTapJob: Job? = null
    pointerInput.awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val up = waitForUpOrCancellation()
        // A cancelled gesture ends any pair in progress and drops the pending single tap.
        if (up == null) {
            lastUpUptime = null
            singleTapJob?.cancel()
            return@awaitEachGesture
        }
        up.consume()
        val previousUp = lastUpUptime
        // Ups at 1000 and 1550 ms (gap 550) make a double tap; at 1000 and 1700 ms (gap 700) they
        // do not. A negative gap never counts.
        val isDoubleTap = previousUp != null &&
            (up.uptimeMillis - previousUp) in 0..SALES_DOUBLE_TAP_TIMEOUT_MS
        if (isDoubleTap) {
            singleTapJob?.cancel()
            // Cleared so a third tap starts a new pair.
            lastUpUptime = null
            toggle()
        } else {
            lastUpUptime = up.uptimeMillis
            singleTapJob = singleTap?.let {
                launch {
                    // Waits the whole double-tap window, so the single tap runs only once no
                    // second tap can arrive.
                    delay(SALES_DOUBLE_TAP_TIMEOUT_MS)
                    it()
                }
            }
        }
    }
}

/**
 * Weekdays other than 1, 6 and 7 return null so the caller falls back to the panel colour.
 */
fun salesDayColor(weekday: Int, dark: Boolean): Color? = when (weekday) {
    1 -> Color(if (dark) 0xFF694624 else 0xFFFFD7AA)
    6 -> Color(if (dark) 0xFF463A30 else 0xFFFBF0EA)
    7 -> Color(if (dark) 0xFF583F2C else 0xFFFDE3CA)
    else -> null
}
