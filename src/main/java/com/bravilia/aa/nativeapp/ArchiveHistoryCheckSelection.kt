/*
 * Holds a chosen day, an optional anchor of any type and a card height.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.unit.Dp

data class ArchiveHistoryCheckSelection<T>(
  val day: String,
  val anchor: T?,
  val cardHeight: Dp?
)
