/*
 * Click handler that asks model to open the history photo for the stored day's date and slot.
 */
package com.bravilia.aa.nativeapp

internal class OpenCulinaryHistoryPhotoAction(
    private val model: SessionViewModel,
    private val day: CulinaryHistoryDay,
    private val slot: CulinarySlot
) : () -> Unit {
  override fun invoke() {
    model.openCulinaryHistoryPhoto(day.date, slot)
  }
}
