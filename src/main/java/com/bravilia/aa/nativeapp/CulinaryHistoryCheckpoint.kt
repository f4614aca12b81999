/*
 * Holds one checkpoint's stock, photo and thumbnail references, local file and no-delivery flag.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.math.BigDecimal

data class CulinaryHistoryCheckpoint(
    val stock: BigDecimal?,
    val photo: String?,
    val thumbnail: String?,
    val localFile: File? = null,
    val noDelivery: Boolean = false,
)
