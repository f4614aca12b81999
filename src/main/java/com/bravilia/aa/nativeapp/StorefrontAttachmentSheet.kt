/*
 * Shows a storefront photo-attachment menu that lets the user take a camera photo or pick gallery
 * images, then hands the results to the SessionViewModel. A capture writes into a temp JPEG under
 * a private cache folder, exposed through a FileProvider URI. Only the file name is kept in
 * saveable state, so the result callback can rebuild the File after the activity is recreated.
 * While the camera or picker is open, capturePending hides the sheet, and the launch-failure and
 * result paths shown clear it. Failures go to storefrontAttachmentError, while a cancelled capture
 * or an empty pick closes the sheet.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

@Composable
internal fun StorefrontAttachmentSheet(
    view: StorefrontAttachmentView,
    colors: StorefrontColors,
    model: SessionViewModel,
) {
    val context = LocalContext.current
    // Both values use rememberSaveable so they survive activity recreation while the external
    // camera or picker app is in front.
    val capturePending = rememberSaveable { mutableStateOf(false) }
    val pendingCapturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val privateCaptureRoot = File(context.cacheDir, "storefront-camera")
    val captureAuthority = "${context.packageName}.culinary.camera"
    val close = remember(model) { model::closeStorefrontAttachment }
    // The pending state is cleared first. Then either the captured URI is staged together with its
    // File, or, when nothing was saved or the name was lost, the temp file is deleted and the
    // sheet closes.
    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val capturedFile = pendingCapturePath.value
            ?.let { name -> File(privateCaptureRoot, name) }
        pendingCapturePath.value = null
        capturePending.value = false
        if (saved && capturedFile != null) {
            model.stageStorefrontAttachments(
                listOf(
                    FileProvider.getUriForFile(context, captureAuthority, capturedFile),
                ),
                capturedFile,
            )
        } else {
            capturedFile?.delete()
            close()
        }
    }
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        capturePending.value = false
        // An empty list means the user backed out of the picker, so the sheet closes instead of
        // staging nothing.
        if (uris.isEmpty()) {
            close()
        } else {
            model.stageStorefrontAttachments(uris)
        }
    }
    val startCapture = {
        var captureFile: File? = null
        try {
            // mkdirs returns false if the directory appeared between the two calls, so isDirectory
            // is checked again before treating it as a failure.
            if (
                !privateCaptureRoot.isDirectory &&
                !privateCaptureRoot.mkdirs() &&
                !privateCaptureRoot.isDirectory
            ) {
                throw IOException("Cannot open photo capture")
            }
            captureFile = File.createTempFile("capture-", ".jpg", privateCaptureRoot)
            // Only the name is stored; the capture callback resolves it against
            // privateCaptureRoot.
            pendingCapturePath.value = captureFile.name
            capturePending.value = true
            captureLauncher.launch(
                FileProvider.getUriForFile(context, captureAuthority, captureFile),
            )
        } catch (exception: Exception) {
            // For IOException, ActivityNotFoundException and SecurityException, the temp file is
            // removed, pending state is cleared and an attachment error is reported. Any other
            // exception is rethrown.
            when (exception) {
                is IOException,
                is android.content.ActivityNotFoundException,
                is SecurityException -> {
                    captureFile?.delete()
                    pendingCapturePath.value = null
                    capturePending.value = false
                    model.storefrontAttachmentError()
                }

                else -> throw exception
            }
        }
    }
    // A denied permission reports an attachment error rather than closing the sheet.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startCapture() else model.storefrontAttachmentError()
    }
    // Nothing is shown while the camera or the picker is open.
    if (capturePending.value) return
    // For example, with a limit of 5 and view.used at 5, remaining is 0. Once server photos are
    // loaded, a dialog replaces the menu and offers only closing.
    val remaining = storefrontPhotoLimit - view.used
    if (!view.loading && view.serverPhotos != null && remaining <= 0) {
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = close) { androidx.compose.material3.Text(stringResource(R.string.storefront_close)) }
            },
            title = {
                Text(stringResource(R.string.storefront_photo_preview))
            },
            text = {
                androidx.compose.material3.Text(
                    stringResource(
                        R.string.storefront_attach_full,
                        view.entry.name.replace('_', '.'),
                        storefrontPhotoLimit,
                    ),
                )
            },
        )
        return
    }
    // No actions are offered while loading, while saving, or before server photos arrive, so the
    // menu shows only its title and close control.
    val actions = if (view.loading || view.saving || view.serverPhotos == null) {
        emptyList()
    } else {
        listOf(
            StorefrontMenuAction(
                icon = '\uF3F6',
                title = stringResource(R.string.storefront_capture_photo),
            ) {
                // Camera permission is checked at tap time; if it is missing, the permission
                // callback starts the capture once it is granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    startCapture()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            StorefrontMenuAction(
                icon = '\uF767',
                title = if (remaining == 1) {
                    // A remaining count of 1 uses the singular string; otherwise the count is
                    // formatted in, for example "3".
                    stringResource(R.string.storefront_pick_photo)
                } else {
                    stringResource(R.string.storefront_pick_photos, remaining)
                },
            ) {
                try {
                    // Pending is set before launch so the menu hides at once; it is reset if no
                    // picker app can handle the request.
                    capturePending.value = true
                    pickLauncher.launch("image/*")
                } catch (exception: android.content.ActivityNotFoundException) {
                    capturePending.value = false
                    model.storefrontAttachmentError()
                }
            },
        )
    }
    StorefrontMenu(
        title = if (view.serverPhotos == null) {
            stringResource(R.string.storefront_photo_preview)
        } else {
            stringResource(
                R.string.storefront_attach_count,
                view.used,
                storefrontPhotoLimit,
            )
        },
        colors = colors,
        onClose = close,
        actions = actions,
        false,
        busy = view.loading || view.saving,
        message = view.message?.let { stringResource(it) },
    )
}
