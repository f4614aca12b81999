/*
 * Converts no-sales drafts to and from sync wire rows and adds helpers on session screens for the
 * no-sales inspection. These helpers choose where a note returns to, read, replace and keep the
 * inspection photo, and build a key for inspection state. Photo helpers only act on a no-sales
 * screen; replacing a photo on any other screen starts a new one through NoSalesScreen.
 */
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

/**
 * The wire flag inspectionPhotoRemoved becomes removePhoto, and organizationId is dropped, so the
 * reverse mapping below must be given it.
 */
private fun NoSalesWireRow.toNoSalesDraft(): NoSalesDraft =
    NoSalesDraft(
        id = id,
        revision = revision,
        storeCode = storeCode,
        company = company,
        storeName = storeName,
        note = note,
        inspectionPhoto = inspectionPhoto,
        removePhoto = inspectionPhotoRemoved,
        modifiedAt = modifiedAt
    )

private fun NoSalesDraft.toNoSalesWireRow(organizationId: String): NoSalesWireRow =
    NoSalesWireRow(
        id = id,
        organizationId = organizationId,
        storeCode = storeCode,
        company = company,
        storeName = storeName,
        note = note,
        inspectionPhoto = inspectionPhoto,
        inspectionPhotoRemoved = removePhoto,
        revision = revision,
        modifiedAt = modifiedAt
    )

/**
 * With no activities, the note goes back through a catalog wrapping this screen; otherwise
 * straight back here.
 */
private fun SessionScreen.NoSales.noteBackTarget(): SessionScreen =
    if (activities.isEmpty()) SessionScreen.NoteCatalog(this) else this

private fun SessionScreen.inspectionPhotoPath(): String? =
    (this as? SessionScreen.NoSales)?.inspectionPhoto?.path

/**
 * Clearing the removed flag and status keeps a newly set photo from being treated as deleted.
 */
private fun SessionScreen.replaceInspectionPhoto(photo: File?): SessionScreen =
    (this as? SessionScreen.NoSales)?.let {
        (it.copy(
            inspectionPhoto = photo,
            inspectionPhotoRemoved = false,
            status = ""
        ) as SessionScreen)
    } ?: NoSalesScreen(home(), photo)

/**
 * A photo on screen wins; otherwise the draft's photo is kept unless either side marked it
 * removed, e.g. no screen photo and draft.removePhoto true gives null.
 */
private fun SessionScreen.NoSales.preserveInspectionPhoto(draft: NoSalesDraft?): File? =
    inspectionPhoto ?: if (inspectionPhotoRemoved || draft?.removePhoto == true) null else draft?.inspectionPhoto

/**
 * Uses the no-sales screen itself or the one a note, tasks or messenger screen came from, and
 * returns null without one or without an editor. The parts are joined with the unit separator
 * character.
 */
fun SessionScreen.inspectionStateKey(): String? {
    val inspection = when (this) {
        is SessionScreen.NoSales -> this
        is SessionScreen.NoteDraft -> source as? SessionScreen.NoSales
        is SessionScreen.Tasks -> returnToPhoto as? SessionScreen.NoSales
        is SessionScreen.Messenger -> returnToPhoto as? SessionScreen.NoSales
        else -> null
    } ?: return null
    val editor = inspection.editor ?: return null
    val profile = inspection.home.session.profile
    return listOf(
        profile.organization,
        profile.id,
        editor.storeCode,
        editor.id
    ).joinToString("\u001F")
}
