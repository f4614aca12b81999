/*
 * Shows one catalog report photo in a dialog and lets the user preview, edit, search, share and
 * send it, with every action delegated to the session model along with the same id and entry. The
 * photo loads asynchronously into state that restarts when id or entry changes. The preview
 * content's send preparation stores a file in local state, and while that state holds a file a
 * send sheet is drawn over the dialog. Closing the sheet clears the state again.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID

@Composable
internal fun CatalogReportPhotoOriginal(
    id:UUID,
    entry:CatalogReportEntry,
    edit:CulinaryMarkedPhoto?,
    model:SessionViewModel,
    close:()->Unit
) {
    val original = produceState(
        ArchivePhotoView(),
        id,
        entry
    ) {
        // produceState keeps its state across key changes, so resetting here drops the previous
        // entry's photo before the new load finishes.
        value = ArchivePhotoView()
        value = ArchivePhotoView(
            model.loadCatalogReportPhoto(
                id,
                entry
            ),
            false
        )
    }.value
    // Keyed on id and entry so that a pending send file for one photo is discarded when a
    // different photo is shown.
    val destination = remember(
        id,
        entry
    ) { mutableStateOf<File?>(null) }
    // The unnamed lambdas are passed positionally; the last one builds the dialog body from the
    // loaded file and bitmap.
    ArchivePhotoDialog(
        photo = original,
        sourceMap = false,
        close = close,
        { null },
        {},
        { _, _ -> },
        { file,bitmap ->
            ReportPhotoContent(
                store = entry.store,
                title = stringResource(
                    R.string.archive_photo_preview
                ),
                file = file,
                bitmap = bitmap,
                prepareShare = { edited ->
                    model.prepareCatalogReportPhotoShare(
                        id,
                        entry,
                        edited
                    )
                },
                searchProduct = { barcode ->
                    model.lookupCatalogReportPhotoProduct(
                        id,
                        entry,
                        barcode
                    )
                },
                canSearchProduct = {
                    model.canSearchCatalogReportPhoto(
                        id,
                        entry
                    )
                },
                close = close,
                onPrepareSend = {
                    destination.value = it
                },
                targetProduct = entry,
                padding = 0.dp,
                onOpenScannedProduct = { product ->
                    model.openScannedCatalogReportProduct(
                        id,
                        entry,
                        product
                    )
                },
                currentPhoto = edit,
                onPhotoEdited = { edited ->
                    model.retainCatalogReportPhotoEdit(
                        id,
                        entry,
                        edited
                    )
                }
            )
        }
    )

    // The sheet exists only while a file is set; its close callback sets the state back to null,
    // which removes it on the next recomposition.
    destination.value?.let { file ->
        val artDark = artDarkTheme()
        InternalPhotoSendSheet(
            file = file,
            darkTheme = artDark,
            canRoute = { label ->
                model.canRouteCatalogReportPhoto(
                    id,
                    entry,
                    label
                )
            },
            close = {
                destination.value = null
            },
            sendTo = { label ->
                model.openCatalogReportPhotoDestination(
                    id,
                    entry,
                    file,
                    label
                )
            }
        )
    }
}
