/*
 * Gives a Compose screen save and share callbacks for one photo file, plus a busy flag. Two
 * remembered states, exporting and pendingDocument, make each action ignore calls while another is
 * running. On Android Q and later, save writes the image directly. On older releases it detects
 * the MIME type off the main thread, stores the file as pending and opens a create-document
 * picker, whose result callback writes the file to the chosen URI. Share asks prepareShare for an
 * output and opens it, and every outcome is reported with a short toast.
 */
package com.bravilia.aa.nativeapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * busy is true while an export runs or while a document picker is still waiting for its result.
 */
class PhotoOutputActions(
    val busy: Boolean,
    val save: () -> Unit,
    val share: () -> Unit,
)

@Composable
fun rememberPhotoOutputActions(
    file: File?,
    prepareShare: suspend () -> ArchiveOutput?
): PhotoOutputActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var exporting by remember { mutableStateOf(false) }
    /**
     * Keeps the file between launching the picker and receiving its result.
     */
    var pendingDocument by remember { mutableStateOf<File?>(null) }
    val saveSuccess = stringResource(R.string.archive_photo_saved)
    val saveError = stringResource(R.string.archive_photo_save_error)
    val shareError = stringResource(R.string.archive_share_error)
    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val source = pendingDocument
        pendingDocument = null
        val destination = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && destination != null && source != null) {
            scope.launch {
                showFeedback(context, if (context.writeArchiveImage(source, destination)) saveSuccess else saveError)
            }
        }
    }

    return PhotoOutputActions(
        busy = exporting || pendingDocument != null,
        save = {
            if (file != null && !exporting && pendingDocument == null) scope.launch {
                exporting = true
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showFeedback(context, if (context.saveArchiveImage(file)) saveSuccess else saveError)
                    } else {
                        // Older releases let the user pick a destination document instead
                        val mimeType = withContext(Dispatchers.IO) { detectedArchiveImageMime(file) }
                        if (mimeType == null) {
                            showFeedback(context, saveError)
                        } else {
                            // Set before launching so the callback finds it. The finally block
                            // clears exporting right after launch, but this value keeps busy true
                            // until the picker returns.
                            pendingDocument = file
                            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType(mimeType)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE, archivePhotoName(mimeType))
                            createDocumentLauncher.launch(intent)
                        }
                    }
                } catch (_: ActivityNotFoundException) {
                    // If no activity can handle the picker, the pending file is dropped so the
                    // actions are enabled again.
                    pendingDocument = null
                    showFeedback(context, saveError)
                } finally {
                    exporting = false
                }
            }
        },
        share = {
            if (file != null && !exporting && pendingDocument == null) scope.launch {
                exporting = true
                try {
                    val output = prepareShare()
                    // A null output and a failed open both lead to the same share error.
                    if (output == null || !context.openArchiveOutput(output, true)) {
                        showFeedback(context, shareError)
                    }
                } finally {
                    exporting = false
                }
            }
        }
    )
}

private fun showFeedback(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
