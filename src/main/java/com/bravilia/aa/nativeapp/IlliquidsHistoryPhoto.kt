/*
 * Shows a history check's photo in the archive photo dialog, loading it through the view model;
 * closing clears the selected photo.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun IlliquidsHistoryPhotoPreview(
    check: IlliquidsCheck,
    model: SessionViewModel,
) {
    val context = LocalContext.current
    // Starts empty and loads again whenever check changes.
    val view by produceState(ArchivePhotoView(), check) {
        value = ArchivePhotoView(model.illiquidsHistoryPhoto(check), false)
    }
    // Share does nothing until a file has loaded.
    ArchivePhotoDialog(
        view = view,
        saving = false,
        close = { model.selectIlliquidsHistoryPhoto(null) },
        share = {
            view.file?.let { model.shareIlliquidsHistoryPhoto(check, it) }?.let { context.openArchiveOutput(it, true) }
        },
        reload = {},
        save = { _, _ -> },
    )
}
