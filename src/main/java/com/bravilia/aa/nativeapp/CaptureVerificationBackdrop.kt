/*
 * Captures a report backdrop, then shows the choices and clears the opening flag.
 */
package com.bravilia.aa.nativeapp

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun captureVerificationBackdrop(
    context: Context,
    backdrop: MutableState<ReportBackdrop?>,
    showChoices: MutableState<Boolean>,
    opening: MutableState<Boolean>
) {
    backdrop.value = captureReportBackdrop(context)
    showChoices.value = true
    // Cleared only after the capture returns, so opening stays true while it runs.
    opening.value = false
}
