/*
 * Copies a stream into a file in 32 KiB chunks and checks for coroutine cancellation before each
 * read.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun InputStream.downloadTo(destination: File) {
    destination.outputStream().use { output ->
        val buffer = ByteArray(32 * 1024)
        // Free space is re-checked after roughly every megabyte written.
        var checkedWritable = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = read(buffer)
            if (read < 0) break
            // Free space is checked on the first chunk, then again once about 1 MiB has been
            // written, and fewer than 64 MiB free aborts. An empty stream leaves an empty file
            // with no check.
            if (checkedWritable <= 0) {
                if (destination.usableSpace < 64L * 1024 * 1024) {
                    throw IOException("Insufficient disk space")
                }
                checkedWritable = 1_048_576
            }
            output.write(buffer, 0, read)
            checkedWritable -= read
        }
    }
}
