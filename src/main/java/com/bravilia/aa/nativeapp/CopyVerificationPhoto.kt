/*
 * Puts a verification photo on the clipboard, either as a content URI for a locally prepared
 * output or as a plain-text link, then shows a toast with the result.
 */
package com.bravilia.aa.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal suspend fun copyVerificationPhoto(
    local: Boolean,
    prepareOutput: suspend () -> ArchiveOutput?,
    link: suspend () -> String?,
    context: Context,
    label: String
) {
    val clip = if (local) {
        prepareOutput()?.let { output ->
            runCatching {
                // A failure building the URI becomes a null clip, which leads to the failure
                // toast.
                ClipData.newUri(context.contentResolver, label, context.archiveOutputUri(output))
            }.getOrNull()
        }
    } else {
        link()?.let { ClipData.newPlainText(label, it) }
    }
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // Success needs a clip, a clipboard service and a setPrimaryClip call that does not throw;
    // anything else shows the copy-failed message.
    val message = if (
        clip != null &&
        clipboard != null &&
        runCatching { clipboard.setPrimaryClip(clip) }.isSuccess
    ) {
        if (local) R.string.verification_photo_copied else R.string.verification_photo_link_copied
    } else {
        R.string.notes_photo_copy_failed
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
