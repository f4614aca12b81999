/*
 * Takes a photo into the app cache and previews the current one. ReportCameraControls decodes the
 * file for photoId off the main thread and shows it above a button. The button's click and enabled
 * state come from ReportCameraCapture. ReportCameraCapture checks the camera permission and asks
 * for it when missing. It then creates a temp file, hands the camera app a FileProvider URI for
 * it, and on return passes the file to onPhoto or deletes it.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

@Composable
internal fun ReportCameraControls(
    photoId: String?,
    hasPhoto: Boolean,
    enabled: Boolean,
    photoFile: (String) -> File?,
    onPhoto: (File) -> Unit,
    onError: () -> Unit,
) {
    val preview = produceState<ImageBitmap?>(initialValue = null, key1 = photoId) {
        // produceState keeps its old value when photoId changes, so clearing it first hides the
        // previous photo while the new one decodes.
        value = null
        value = photoId?.let { id ->
            photoFile(id)?.let { file ->
                withContext(Dispatchers.IO) {
                    // decodeFile yields null for a missing or unreadable file, in which case no
                    // preview is drawn.
                    BitmapFactory.decodeFile(file.path)?.asImageBitmap()
                }
            }
        }
    }.value
    preview?.let { image ->
        Image(
            bitmap = image,
            contentDescription = stringResource(R.string.culinary_photo_preview),
            modifier = Modifier.fillMaxWidth().heightIn(max = 210.dp),
            contentScale = ContentScale.Fit,
        )
    }
    ReportCameraCapture(onPhoto = onPhoto, onError = onError) { ready, capture ->
        OutlinedButton(
            onClick = capture,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && ready,
        ) {
            // The button reads "retake" when either a photo id or the hasPhoto flag is present,
            // and "take" otherwise.
            Text(
                stringResource(
                    if (photoId != null || hasPhoto) R.string.culinary_retake_photo
                    else R.string.culinary_take_photo,
                ),
            )
        }
    }
}

@Composable
internal fun ReportCameraCapture(
    onPhoto: (File) -> Unit,
    onError: () -> Unit,
    content: @Composable (ready: Boolean, request: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Only the file name is saved, so it survives recreation while the camera app is open; the
    // result callback rebuilds the File from the cache directory.
    val pendingFileName = rememberSaveable { mutableStateOf<String?>(null) }
    val directory = File(context.cacheDir, "culinary-camera")
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val captured = pendingFileName.value?.let { File(directory, it) }
        // Cleared on every result so the button becomes ready again; a result with no pending name
        // is ignored.
        pendingFileName.value = null
        if (captured != null) {
            // A cancelled or failed capture leaves an unused temp file, which is removed here.
            if (saved) onPhoto(captured) else captured.delete()
        }
    }
    val launch = {
        var target: File? = null
        try {
            // A false result from mkdirs is turned into an IOException, so it goes through the
            // same cleanup as other failures.
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot prepare Culinary camera")
            target = File.createTempFile("capture-", ".jpg", directory)
            pendingFileName.value = target.name
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.culinary.camera",
                target,
            )
            camera.launch(uri)
        } catch (_: IOException) {
            // target is still null if the failure happened before createTempFile, so there is
            // nothing to delete.
            target?.delete()
            pendingFileName.value = null
            onError()
        } catch (_: ActivityNotFoundException) {
            target?.delete()
            pendingFileName.value = null
            onError()
        } catch (_: SecurityException) {
            target?.delete()
            pendingFileName.value = null
            onError()
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { approved ->
        if (approved) launch() else onError()
    }
    // ready is false while a capture is pending, which disables the button so a second launch
    // cannot replace the pending name.
    content(
        pendingFileName.value == null,
        {
            // With the permission already granted the camera opens at once; otherwise the
            // permission callback either opens it or reports an error.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launch()
            } else {
                permission.launch(Manifest.permission.CAMERA)
            }
        },
    )
}
