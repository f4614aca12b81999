/*
 * Holds a scanning flag, an optional string-resource message and an optional barcode.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

data class ArchiveCropView(
  val scanning: Boolean = false,
  @param:StringRes val message: Int? = null,
  val barcode: String? = null
)
