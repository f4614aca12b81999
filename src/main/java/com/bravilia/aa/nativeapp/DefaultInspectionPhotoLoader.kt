/*
 * Suspends while the model loads the inspection photo file for a fixed row, passing no extra flag.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

internal class DefaultInspectionPhotoLoader(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
) {
    suspend operator fun invoke(): File = model.loadInspectionPhoto(row)
}
