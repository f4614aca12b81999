package com.bravilia.aa.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

/** Deletes the temporary photo file when the effect is disposed. */
internal class TemporaryFileDisposer(
    private val file: File?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null file makes disposal a no-op, and a failed delete is ignored.
        file?.delete()
    }
}
