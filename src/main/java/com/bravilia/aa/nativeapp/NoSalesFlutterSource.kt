/*
 * Bundles a wire row with photo state to choose which photo a receipt uses.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

data class NoSalesFlutterSource(
    val row: NoSalesWireRow,
    val localPhoto: Boolean,
    val uploadedPhoto: String?
) {
    /**
     * A local photo always yields uploadedPhoto, even when that is null.
     */
    val receiptPhoto: String?
        get() = if (localPhoto) {
            uploadedPhoto
        } else {
            row.photoUrl
        }
}
