/*
 * Returns the cached preorder board for the view's day, paired with that day's drafts.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.loadCulinaryPreorderBoard(
    session: Session,
    view: CulinaryPreorderView,
    result: CulinaryPreorderResult
): Pair<CulinaryPreorderBoard?, List<CulinaryPreorderDraft>> {
    val cached = culinaryPreorders.cachedBoard(session, view.day)
    // Drafts are skipped only when access was denied and no board is cached.
    val drafts = if (result.denied && cached == null) {
        emptyList()
    } else {
        culinaryPreorderDrafts.drafts(session, view.day)
    }
    return cached to drafts
}
