/*
 * Shares a file as a history photo of one archive entry via the session model.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class ArchiveHistoryPhotoShare(
    private val model: SessionViewModel,
    private val entry: NoSalesArchivePosition,
) : suspend (File) -> ArchiveOutput {
    override suspend fun invoke(file: File): ArchiveOutput =
        model.shareNoSalesHistoryPhoto(entry, file)
}
