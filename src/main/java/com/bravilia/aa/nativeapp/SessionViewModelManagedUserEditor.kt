/*
 * Builds the managed-user editor and attaches it to the screen only if the pending screen is still
 * current. A null id gives a blank draft; otherwise it loads that user's details.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun SessionViewModel.openManagedUserEditor(
    home: SessionScreen.ManagedUsers,
    id: String?,
    pending: SessionScreen.ManagedUsers
) {
    val session = home.home.session
    val editor = try {
        coroutineScope {
            // Fetches the store list in parallel with the draft. Inside coroutineScope, one
            // failure cancels the other.
            val stores = async { api.managedUserStores(session) }
            val draft = if (id == null) {
                ManagedUserDraft()
            } else {
                api.managedUserDetails(session, id)
            }
            ManagedUserEditorState(id = id, draft = draft, stores = stores.await())
        }
    } catch (error: AuthException) {
        ManagedUserEditorState(
            id = id,
            error = "Не удалось загрузить данные пользователя"
        )
    }
    if (mutableScreen.value === pending) {
        mutableScreen.value = pending.copy(editor = editor)
    }
}
