package com.bravilia.aa.nativeapp

private suspend fun discardCulinaryDraft(
    active: SessionScreen.Culinary,
    model: SessionViewModel,
    draft: CulinaryDraft,
    editor: CulinaryEditor
): Boolean {
    val session = active.home.session
    val deleted = model.culinaryDrafts.discard(session, draft)
    // Photos are removed only after a successful discard; distinct() stops a shared photo being
    // deleted twice.
    if (deleted) {
        listOfNotNull(draft.localPhoto, editor.capture?.id)
            .distinct()
            .forEach { photo ->
                model.culinaryDrafts.deleteUnusedPhoto(session, photo)
            }
    }
    return deleted
}
