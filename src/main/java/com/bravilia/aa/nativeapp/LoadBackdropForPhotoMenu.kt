package com.bravilia.aa.nativeapp

import android.content.Context

/**
 * Captures the blurred backdrop of the photo filter menu, then opens the menu and clears the busy
 * flag; the backdrop is set before the menu shows, so the menu draws over the new capture.
 */
internal suspend fun loadBackdropForPhotoMenu(
    context: Context,
    setBusy: (Boolean) -> Unit,
    setBackdrop: (ReportBackdrop?) -> Unit,
    setOpen: (Boolean) -> Unit,
) {
    setBackdrop(captureReportBackdrop(context))
    setOpen(true)
    setBusy(false)
}
