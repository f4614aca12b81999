/*
 * Refreshes the managed-user roster for a loading screen and publishes it. It tries the channel
 * bound to the same session first and calls the API when there is no such channel or it returns
 * null. On access denied it clears access and the roster; other auth failures keep them.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.refreshManagedUsers(loading: SessionScreen.ManagedUsers) {
    val updated = try {
        val session = loading.home.session
        val roster = (managedUserChannel?.takeIf { it.session == session }?.refresh()
            ?: api.managedUsers(session)).also { publishManagedUserRoster(session, it) }
        loading.copy(loading.home, roster, false)
    } catch (error: AuthException) {
        val denied = error.reason == AuthFailure.AccessDenied
        loading.copy(
            home = if (denied) loading.home.copy(managedUserAccess = ManagedUserAccess()) else loading.home,
            users = if (denied) null else loading.users,
            false,
            message = if (denied) R.string.access_denied else R.string.managed_users_unavailable,
        )
    }
    // Identity check discards the result if the screen changed meanwhile.
    if (mutableScreen.value === loading) mutableScreen.value = updated
}
