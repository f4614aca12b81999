/*
 * Hands a photo file to the model, which prepares it for sharing for the fixed row and returns an
 * archive output.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

internal class PrepareInspectionPhotoShare(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
) {
    suspend operator fun invoke(file: File): ArchiveOutput = model.prepareInspectionPhotoShare(row, file)
}
