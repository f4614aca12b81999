/*
 * Passes the editor's photo file to the session view model and returns its archive output.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal suspend fun shareEditorPhoto(
    model: SessionViewModel,
    editor: IlliquidsEditor,
    file: File
): ArchiveOutput = model.shareIlliquidsEditorPhoto(editor, file)
