/*
 * Suspends to capture the report backdrop, then opens the photo menu and clears the opening flag.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun openReportPhotoMenu(
    context: Context,
    backdrop: MutableState<ReportBackdrop?>,
    photoMenu: MutableState<Boolean>,
    openingPhotoMenu: MutableState<Boolean>
) {
    backdrop.value = captureReportBackdrop(context)
    photoMenu.value = true
    openingPhotoMenu.value = false
}
