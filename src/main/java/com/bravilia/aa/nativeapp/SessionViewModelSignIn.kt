/*
 * Persists the signed-in session through the view model's store.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.saveSignedInSession(session: Session) {
    store.save(session)
}
