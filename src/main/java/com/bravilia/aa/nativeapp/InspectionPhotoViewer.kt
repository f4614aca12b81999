package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

// Moved from NoSalesScreen.8.kt (the rest of which stays out of the build): the check's photo viewer.

/** The check's photo, full size: share, save, barcode lookup, markup (the marked photo becomes the check's), the send sheet. */
@Composable
internal fun InspectionPhotoViewer(
    row: NoSalesWireRow,
    product: CatalogProduct,
    model: SessionViewModel,
    file: File,
    image: ImageBitmap,
    close: () -> Unit
) {
    // Photo picked for sending; the send sheet is shown while it is set.
    var sendFile by remember(file) { mutableStateOf<File?>(null) }
    ReportPhotoContent(
        store = row.storeCode,
        label = stringResource(R.string.archive_photo_preview),
        original = file,
        originalBitmap = image,
        share = { photo -> model.prepareInspectionPhotoShare(row, photo) },
        lookup = { barcode -> model.lookupInspectionPhotoProduct(row, barcode) },
        maySearch = { model.canSearchInspectionPhoto(row) },
        close = close,
        internalSend = { sendFile = it },
        horizontalInset = 0.dp,
        onEdit = { edit -> model.setDraftPhoto(row, edit.file) },
    )
    sendFile?.let { photo ->
        InternalPhotoSendSheet(
            file = photo,
            dark = artDarkTheme(),
            allowed = { destination -> model.canRouteInspectionPhoto(row, destination) },
            close = { sendFile = null },
            open = { destination ->
                model.openInspectionPhotoDestination(row, product, photo, destination)
            }
        )
    }
}

/**
 * Counts as removed only while the screen holds no photo of its own.
 */
fun SessionScreen.NoSales.isInspectionPhotoRemoved(draft: NoSalesDraft?): Boolean =
    inspectionPhoto == null && (inspectionPhotoRemoved || draft?.removePhoto == true)
