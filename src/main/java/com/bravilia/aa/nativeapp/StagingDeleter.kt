package com.bravilia.aa.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The call returns false if the file is absent or could not be deleted.
 */
private class StagingDeleter(
    private val staging: File
) {
    // Runs inside the caller's coroutine scope; the scope itself is not used
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        staging.delete()
}
