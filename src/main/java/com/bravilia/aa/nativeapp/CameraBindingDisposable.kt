/*
 * Compose dispose handler that tears down a camera barcode session in a fixed order. It clears the
 * shared active flag, detaches the analyzer, unbinds the preview and analysis use cases, and
 * closes the scanner. Finally it reports a null camera with both flags false.
 */
package com.bravilia.aa.nativeapp

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

internal class CameraBindingDisposable(
    private val active: Ref.BooleanRef,
    private val analysis: ImageAnalysis,
    private val bound: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val scanner: BarcodeScanner,
    private val updateCamera: State<(Any?, Boolean, Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        active.element = false
        analysis.clearAnalyzer()
        // When bound still holds null, no provider was bound, so unbinding is skipped.
        bound.element?.unbind(preview, analysis)
        scanner.close()
        updateCamera.value(null, false, false)
    }
}
