package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

// Inspection-photo section of the no-sales form. The panel is shown when the photo fills the
// screen or when the compressor state calls for a photo.
@Composable
private fun noSalesInspectionFormContent(
    inspectionPhotoFillsScreen: Boolean,
    row: NoSalesWireRow,
    effectivePhotoFileName: String?,
    effectivePhotoPresent: Boolean,
    readOnly: Boolean,
    model: SessionViewModel,
    photoPending: MutableState<Boolean>,
    machine: CatalogProduct,
    inspectionTemperatureF: Int?,
    inspectionCompressorState: Int?
) {
    // Counts as off only while the photo is not filling the screen, so in that mode the panel is
    // shown through the fill-screen flag alone.
    val compressorIsOff =
        inspectionCompressorState == 0 &&
            !inspectionPhotoFillsScreen
    // A null or zero temperature never makes a running compressor call for a photo.
    val compressorRunningWithAbnormalTemperature =
        inspectionCompressorState == 1 &&
            inspectionTemperatureF != null &&
            inspectionTemperatureF != 0
    val inspectionRequiredPanelVisible =
        inspectionPhotoFillsScreen || compressorIsOff || compressorRunningWithAbnormalTemperature

    if (inspectionRequiredPanelVisible) {
        val panelFileName = Triple(row.id, effectivePhotoFileName, row.photoUrl)
        // Tapping opens capture only while no photo is present.
        val photoTapOpensCapture = !effectivePhotoPresent
        val onCaptured: ((File) -> Unit)? =
            if (readOnly) {
                remember(model, row) { { file: File -> model.captureInspectionPhoto(row, file) } }
            } else {
                null
            }
        // Remembered per model so the same bound function is passed on every recomposition.
        val photoExists =
            remember(model) { model::inspectionPhotoFile }
        val onRemovePhoto: (() -> Unit)? =
            if (readOnly) {
                remember(model, row) { { model.removeInspectionPhoto(row) } }
            } else {
                null
            }
        val removePhotoAvailable = !readOnly
        val saveBitmap =
            remember(model, row) { suspend { model.saveInspectionPhoto(row) } }
        val loadBitmap =
            remember<suspend (File) -> ImageBitmap?>(model, row) {
                { file -> model.loadInspectionPhoto(row, file) }
            }
        val invalidateBitmap =
            remember(model, row) { suspend { model.invalidateInspectionPhoto(row) } }
        val photoRenderer: @Composable (File, ImageBitmap, () -> Unit) -> Unit =
            { file, image, close ->
                InspectionPhotoViewer(row, machine, model, file, image, close)
            }
        // Keyed on the state holder, so the lambda stays the same while that holder does.
        val markPhotoPendingForCapture =
            remember(photoPending) {
                {
                    photoPending.value = true
                }
            }

        VerificationPhotoPanel(
            panelFileName,
            inspectionPhotoFillsScreen,
            compressorIsOff,
            compressorRunningWithAbnormalTemperature,
            photoTapOpensCapture,
            saveBitmap,
            onCaptured,
            photoExists,
            onRemovePhoto,
            loadBitmap,
            invalidateBitmap,
            photoRenderer,
            markPhotoPendingForCapture,
            showRemovePhotoButton = removePhotoAvailable,
        )
    }
}

// Resets the inspection only while the flag is set, clearing the flag first.
private fun resetInspectionIfPending(
    model: SessionViewModel,
    photoPending: MutableState<Boolean>,
) {
    // Returns early when nothing is pending, so repeated calls are harmless.
    if (!photoPending.value) return
    // Cleared before the reset, so the flag stays false even if the reset throws.
    photoPending.value = false
    model.resetInspection()
}
