/*
 * Loads a picked photo off the main thread and writes the outcome into the editor's shared state.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachFile(
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    photo: MutableState<ByteArray?>,
    deleted: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
) {
    // A null result means the photo could not be loaded.
    val selected = withContext(Dispatchers.IO) { loadInstructionPhoto(context, uri) }
    if (selected == null) {
        message.value = "Не удалось открыть фотографию"
    } else {
        // On success, the new photo replaces the old one and clears both the deleted flag and any
        // earlier message.
        photo.value = selected
        deleted.value = false
        message.value = null
    }
    // Runs after both branches.
    attaching.value = false
}
