/*
 * Passes the editor's product lookup by photo reference to the session view model.
 */
package com.bravilia.aa.nativeapp

internal suspend fun lookupEditorProduct(
    model: SessionViewModel,
    editor: IlliquidsEditor,
    photoRef: String
): CatalogProduct? = model.lookupIlliquidsEditorProduct(editor, photoRef)
