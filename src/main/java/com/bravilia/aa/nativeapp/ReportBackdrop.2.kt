/*
 * Takes a one-third-scale snapshot of the host Activity's window with PixelCopy on Android 12 and
 * later, and keeps the window's screen origin and full size with it. captureReportBackdrop finds
 * the Activity and hands off to copyReportBackdrop, which suspends until the copy callback runs on
 * the main looper. BlurredReportBackdrop shifts the image by the gap between the window origin and
 * its own screen position, so the picture lines up with what lies beneath it, then blurs it under
 * a scrim.
 */
package com.bravilia.aa.nativeapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.roundToInt

/** Captures a downscaled copy of the hosting Activity's window, used as a blurred backdrop. */
internal suspend fun captureReportBackdrop(context: Context): ReportBackdrop? {
    // Below API 31 no capture is attempted and the caller gets null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    // Walks the chain from context through each ContextWrapper's baseContext until an Activity
    // appears; if a context is not a wrapper the chain ends and the result is null.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
        ?: return null
    return copyReportBackdrop(activity)
}

@RequiresApi(Build.VERSION_CODES.S)
private suspend fun copyReportBackdrop(activity: Activity): ReportBackdrop? =
    suspendCancellableCoroutine { continuation ->
        val decor = activity.window.peekDecorView()
        // A side under 3 pixels would give a zero-sized bitmap after dividing by three, which
        // createBitmap rejects.
        if (decor == null || decor.width < 3 || decor.height < 3) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        val size = IntSize(decor.width, decor.height)
        val location = IntArray(2)
        decor.getLocationOnScreen(location)
        val origin = IntOffset(location[0], location[1])
        // Integer division drops remainders: a 1080x2400 window gives a 360x800 bitmap, PixelCopy
        // scales the window into it, and size keeps the full dimensions for drawing it back.
        val bitmap = Bitmap.createBitmap(size.width / 3, size.height / 3, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(
                activity.window,
                bitmap,
                PixelCopy.OnPixelCopyFinishedListener { result ->
                    if (!continuation.isActive || result != PixelCopy.SUCCESS) {
                        bitmap.recycle()
                        if (continuation.isActive) continuation.resume(null)
                        return@OnPixelCopyFinishedListener
                    }
                    continuation.resume(
                        ReportBackdrop(bitmap.asImageBitmap(), origin, size)
                    )
                },
                Handler(Looper.getMainLooper())
            )
        } catch (e: IllegalArgumentException) {
            bitmap.recycle()
            continuation.resume(null)
        }
    }

@Composable
internal fun BlurredReportBackdrop(
    backdrop: ReportBackdrop,
    scrim: Color,
    modifier: Modifier,
) {
    // Stays unspecified until the first layout, so nothing is drawn before the canvas knows its
    // screen position.
    var canvasOrigin by remember { mutableStateOf(Offset.Unspecified) }
    Canvas(
        modifier
            .onGloballyPositioned { canvasOrigin = it.positionOnScreen() }
            .blur(12.dp, BlurredEdgeTreatment.Unbounded)
    ) {
        if (canvasOrigin.isSpecified) {
            // Example: a window origin of (0,0) and a canvas at (0,200) give (0,-200), moving the
            // image up so it matches what lies beneath the canvas.
            val drawOffset = IntOffset(
                (backdrop.origin.x - canvasOrigin.x.roundToInt()),
                (backdrop.origin.y - canvasOrigin.y.roundToInt())
            )
            // dstSize is the full window size, so the one-third bitmap is stretched back to screen
            // scale before the scrim covers it.
            drawImage(backdrop.image, dstOffset = drawOffset, dstSize = backdrop.size)
            drawRect(scrim)
        }
    }
}
