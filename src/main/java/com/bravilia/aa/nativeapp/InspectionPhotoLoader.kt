/*
 * Loads the inspection photo for a fixed row and, unlike the default loader, passes true as the
 * model's second argument.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

internal class InspectionPhotoLoader(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
) {
    suspend operator fun invoke(): File = model.loadInspectionPhoto(row, true)
}
