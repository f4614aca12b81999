/*
 * Renders the inspection form for one no-sales row: an editor with an embedded photo capture
 * field, photo link and share actions, and an optional reset confirmation dialog. Photo state
 * comes from the screen state, falling back to the row's draft. The form starts read-only, and the
 * photo actions' edit request unlocks the capture field. Whether versioned inspection is available
 * decides which model callbacks handle photos, and together with a profile check it decides
 * whether a reset is offered.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

@Composable
internal fun NoSalesInspectionForm(sales: SessionScreen.NoSales, row: NoSalesWireRow, product: CatalogProduct, skippedAt: Double?, reverifiedAt: Double?, model: SessionViewModel) {
    // Keyed by row.id, so the confirmation flag starts false for each new row and survives
    // configuration changes.
    var confirmReset by rememberSaveable(row.id) { mutableStateOf(false) }
    val draft = sales.drafts[row.id]
    // A photo held in the screen state takes precedence over the draft's local photo.
    val photo = sales.inspectionPhoto ?: draft?.localPhoto
    val removed = sales.isInspectionPhotoRemoved(draft)
    // True when the photo is not marked removed and either a local photo or a non-blank server URL
    // exists; with no local photo and a blank photoUrl it is false.
    val originalStarted = !removed && (photo != null || !row.photoUrl.isNullOrBlank())
    // Any save, photo preparation or print in progress locks interaction.
    val interactionLocked = sales.saving || sales.preparingInspectionPhoto || sales.inspectionPrintOperation != null
    val prepareLink: suspend () -> String? = { model.inspectionPhotoLink(row) }
    val prepareShare: suspend () -> ArchiveOutput? = {
        model.loadInspectionPhoto(row)?.let { model.prepareInspectionPhotoShare(row, it) }
    }
    // Reset whenever the shown photo source changes.
    var editable by remember(row.id, photo, row.photoUrl, originalStarted) { mutableStateOf(false) }
    val versionedInspection = model.versionedInspectionAvailable(sales)
    val shouldShowResetAction = versionedInspection && canResetCheck(row, sales.home.session.profile)
    NoSalesEditor(
        row = row,
        skippedAt = skippedAt,
        draft = draft,
        saving = interactionLocked,
        photoField = { _, _ ->
            NoSalesPhotoCapture(
                row = row,
                photo = if (editable) photo else null,
                originalPhotoPresent = originalStarted,
                readOnly = !editable || interactionLocked,
                request = if (versionedInspection) model::prepareInspectionPhoto else model::prepareDraftPhoto,
                onResult = if (versionedInspection) model::savePreparedInspectionPhoto else model::setDraftPhoto,
                onRemove = { if (versionedInspection) model.removeInspectionPhoto(row) else model.setDraftPhoto(row, null) },
                onInvalid = model::showError,
            )
        },
        reverifiedAt = reverifiedAt,
        reverifyEnabled = true,
        onResetRequest = if (shouldShowResetAction) { { confirmReset = true } } else null,
        reviewControlEnabled = sales.home.session.profile.adminFlag == true,
        reviewControlInitiallyExpanded = true,
        onSaveInspection = model::saveInspection,
    )
    // The actions appear only when a photo has been started. Their edit request sets editable,
    // which shows the photo in the capture field and clears readOnly unless interaction is locked.
    if (originalStarted) {
        VerificationPhotoActions(
            productName = product.name,
            hasPhoto = photo != null,
            locked = editable && !interactionLocked,
            prepareLink = prepareLink,
            prepareShare = prepareShare,
            onEditRequest = { editable = true },
        )
    }
    // While a lock is active the dialog is hidden, but confirmReset stays true, so the dialog
    // returns once the lock clears.
    if (shouldShowResetAction && confirmReset && !interactionLocked) {
        ReportResetDialog(
            admin = sales.home.session.profile.adminFlag == true,
            onDismiss = { confirmReset = false },
            onConfirm = {
                confirmReset = false
                model.resetRowForSales()
            },
        )
    }
}
