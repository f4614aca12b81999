/*
 * Saves a managed user after confirming that the session has manage access, then reloads the list
 * and notifies the profile channel, or shows an error in the editor. Screen updates happen only
 * while the screen is still the identical saving state, so a screen the user has moved on to is
 * left alone.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.runSaveManagedUser(
    screen: SessionScreen.ManagedUsers,
    editor: ManagedUserEditorState,
    draft: ManagedUserDraft,
    saving: SessionScreen.ManagedUsers,
) {
    try {
        val session = screen.home.session
        val id = editor.id
        val access = api.managedUserAccess(session)
        if (!access.manage) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        api.saveManagedUser(session, id, draft)
        if (mutableScreen.value === saving) {
            loadManagedUsers(screen.copy(editor = null))
        }
        // A null id skips the notice, and so does a channel that belongs to another session.
        if (id != null) managedUserChannel
            ?.takeIf { it.session === session }
            ?.notifyProfileUpdated(id)
    } catch (exception: AuthException) {
        // Any other reason gets the generic message, and exceptions that are not AuthException
        // propagate.
        val message = when (exception.reason) {
            AuthFailure.Conflict -> "Пользователь с таким логином уже существует"
            AuthFailure.AccessDenied -> "Доступ запрещён"
            else -> "Не удалось сохранить пользователя"
        }
        if (mutableScreen.value === saving) {
            mutableScreen.value = screen.copy(
                editor = editor.copy(error = message),
            )
        }
    }
}
