/*
 * Narrows a scope's candidates and checks to the caller's own store and merges the granted rights
 * into the stored access record.
 */
package com.bravilia.aa.nativeapp

internal suspend fun IlliquidsReadRepository.applyReadRights(own: String?, scope: String, rights: IlliquidsRights) {
    if (own != null) {
        dao.restrictCandidates(scope, own)
        dao.restrictChecks(scope, own)
    }
    val current = dao.access(scope) ?: return
    // Editing stays allowed only when both the stored record and the rights allow it.
    dao.saveAccess(current.copy(
        acrossStores = rights.acrossStores,
        coveredStores = own ?: current.coveredStores,
        canEdit = current.canEdit && rights.canEdit,
    ))
}
