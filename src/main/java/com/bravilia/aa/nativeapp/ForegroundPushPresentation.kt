/*
 * Holds a title string resource and whether the push details may be shown.
 */
package com.bravilia.aa.nativeapp

internal data class ForegroundPushPresentation(
  val title: Int,
  val showDetails: Boolean,
)
