/*
 * Prepares an archive output and opens it, showing a share-error toast if preparation returns null
 * or opening fails.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.widget.Toast

internal suspend fun openVerificationPhoto(
    prepareOutput: suspend () -> ArchiveOutput?,
    context: Context
) {
    val output = prepareOutput()
    if (output == null || !context.openArchiveOutput(output, true)) {
        Toast.makeText(context, R.string.archive_share_error, Toast.LENGTH_SHORT).show()
    }
}
