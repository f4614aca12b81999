/*
 * Loads the stored native session on the IO dispatcher, or imports the Flutter session when none
 * is stored, then pulls pending data into the resolved session.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionImportLookup(private val viewModel: SessionViewModel) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        val flutterSession = viewModel.flutterSession.read()
        // The Flutter session is read even when a native one is stored, because both pending
        // imports below receive it.
        val nativeSession = viewModel.store.load() ?: flutterSession?.let { viewModel.importFlutterSession(it) }
        if (nativeSession != null) {
            viewModel.flutterCulinary.readPending(nativeSession, flutterSession)
            viewModel.warehouse.importFlutterPending(viewModel.getApplication(), nativeSession, flutterSession)
        }
        // A login hint is returned only when no session resulted and an import is still pending.
        nativeSession to if (nativeSession == null && viewModel.store.flutterImportPending()) {
            viewModel.flutterSession.platformRootLoginHint()
        } else {
            null
        }
    }
}
