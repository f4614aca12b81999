/*
 * Turns the markup screen's finish step into a no-argument function object that can be passed
 * wherever a plain callback is expected.
 */
package com.bravilia.aa.nativeapp

internal class CulinaryPhotoMarkupFinishAction internal constructor(
    private val strokes: androidx.compose.runtime.snapshots.SnapshotStateList<PhotoMark>,
    private val close: () -> Unit,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val source: java.io.File,
    private val apply: (CulinaryMarkedPhoto) -> Unit,
    private val exportError: String,
    private val exporting: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call passes the same captured strokes, callbacks, scope and exporting flag to finish
     * unchanged.
     */
    override fun invoke() {
        finish(strokes, close, context, scope, source, apply, exportError, exporting)
    }
}
