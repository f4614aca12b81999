package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal fun discardSharedNoteFiles(
    images: SessionViewModel.SharedNoteImages,
    opened: Ref.BooleanRef,
    prepared: List<ArchiveOutput>,
) {
    // Source files are deleted whether or not the note opened.
    images.files.forEach { it.delete() }
    // Prepared copies are kept only when the note was opened
    if (!opened.element) prepared.forEach { it.file.delete() }
}
