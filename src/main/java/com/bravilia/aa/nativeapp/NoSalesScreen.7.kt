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
internal fun noSalesInspectionFormContent(
    inspectionPhotoFillsScreen: Boolean,
    row: NoSalesWireRow,
    effectivePhotoFileName: String?,
    effectivePhotoPresent: Boolean,
    readOnly: Boolean,
    model: SessionViewModel,
    machine: CatalogProduct,
    inspectionTemperatureF: Int?,
    inspectionCompressorState: Int?
) {
    // Counts as off whenever the compressor state is off, whether or not the photo fills the
    // screen.
    val compressorIsOff =
        inspectionCompressorState == 0
    // A null or zero temperature never makes a running compressor call for a photo.
    val compressorRunningWithAbnormalTemperature =
        inspectionCompressorState == 1 &&
            inspectionTemperatureF != null &&
            inspectionTemperatureF != 0
    val inspectionRequiredPanelVisible =
        inspectionPhotoFillsScreen || compressorIsOff || compressorRunningWithAbnormalTemperature

    if (inspectionRequiredPanelVisible) {
        val panelFileName = Triple(row.id, effectivePhotoFileName, row.photoUrl)
        // Capture and removal are offered only while the check can be edited.
        val onCaptured: ((File) -> Unit)? =
            if (!readOnly) {
                remember(model, row) { { file: File -> model.setDraftPhoto(row, file) } }
            } else {
                null
            }
        // Remembered per model so the same bound function is passed on every recomposition.
        val photoExists =
            remember(model) { model::inspectionPhotoFile }
        val onRemovePhoto: (() -> Unit)? =
            if (!readOnly) {
                remember(model, row) { { model.setDraftPhoto(row, null) } }
            } else {
                null
            }
        val photoRenderer: @Composable (File, ImageBitmap, () -> Unit) -> Unit =
            { file, image, close ->
                InspectionPhotoViewer(row, machine, model, file, image, close)
            }

        VerificationPhotoPanel(
            panelFileName,
            effectivePhotoPresent,
            pendingTag = false,
            // The photo is optional unless the compressor state calls for one.
            optional = !compressorIsOff && !compressorRunningWithAbnormalTemperature,
            enabled = !readOnly,
            load = { photoExists(row) },
            onPhoto = onCaptured,
            onError = InspectionPhotoErrorRef(model),
            remove = onRemovePhoto,
            share = { file -> model.prepareInspectionPhotoShare(row, file) },
            viewer = photoRenderer,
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
    model.resetRowForSales()
}
