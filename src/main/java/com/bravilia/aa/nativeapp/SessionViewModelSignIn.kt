package com.bravilia.aa.nativeapp

/**
 * Persists the signed-in session through the view model's store.
 */
private suspend fun SessionViewModel.saveSignedInSession(session: Session) {
    store.save(session)
}
