package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import java.io.IOException

// The no-sales check's photo: what NoSalesScreen.7's panel and InspectionPhotoViewer call.

/** The check's photo: the one taken for it, else its queued draft's, else the position's uploaded one (downloaded once); null when removed. */
internal suspend fun SessionViewModel.inspectionPhotoFile(row: NoSalesWireRow): File? {
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return null
    active.inspectionPhoto?.let { return it }
    val draft = active.drafts[row.id]
    if (active.isInspectionPhotoRemoved(draft)) return null
    draft?.localPhoto?.let { return File(it).takeIf(File::isFile) }
    val photo = row.photoUrl ?: return null
    val source = ArchivePhotoSource.catalog(photo, api.baseUrl) ?: return null
    val file = File(app.cacheDir, "nosales-check/${row.id}_${photo.hashCode().toUInt()}.jpg")
    if (file.length() > 0L) return file
    return try {
        file.parentFile?.mkdirs()
        api.downloadArchivePhoto(source, active.home.session, file)
        file
    } catch (_: AuthException) {
        null
    } catch (_: IOException) {
        null
    }
}

/** The camera could not take the check's photo. */
internal fun SessionViewModel.inspectionPhotoError() {
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return
    mutableScreen.value = active.copy(message = R.string.culinary_photo_error)
}

internal suspend fun SessionViewModel.prepareInspectionPhotoShare(row: NoSalesWireRow, file: File): ArchiveOutput? =
    archiveOutputs.photo(file)

/** The product of a barcode read from the check's photo, in the saved catalog. */
internal suspend fun SessionViewModel.lookupInspectionPhotoProduct(row: NoSalesWireRow, code: String): CatalogProduct? =
    mutableScreen.value.accountHome?.session?.let { catalog.byBarcode(it, code) }

internal fun SessionViewModel.canSearchInspectionPhoto(row: NoSalesWireRow): Boolean =
    mutableScreen.value.accountHome?.session?.profile?.canSearch == true

/** The check's photo goes to a note draft only. */
internal fun SessionViewModel.canRouteInspectionPhoto(row: NoSalesWireRow, destination: PhotoDestination): Boolean {
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return false
    return destination == PhotoDestination.Notes && notesAvailable(active.home.session)
}

/** Opens a note draft holding a copy of [file] (as the position's note) over the check. */
internal suspend fun SessionViewModel.openInspectionPhotoDestination(row: NoSalesWireRow, product: CatalogProduct, file: File, destination: PhotoDestination): Boolean {
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return false
    if (!canRouteInspectionPhoto(row, destination)) return false
    val output = archiveOutputs.photo(file) ?: return false
    if (mutableScreen.value !== active) return false
    openCatalogProductNote(product, output)
    return true
}
