/*
 * Removes a managed user after rechecking access, and publishes the outcome only if the pending
 * screen is still current. Missing rights or an AuthException become a removal notice, while
 * success filters the user out and reloads the list.
 */
package com.bravilia.aa.nativeapp

internal class ManagedUserRemoval(
    private val screen: SessionScreen.ManagedUsers,
    private val viewModel: SessionViewModel,
    private val pending: SessionScreen.ManagedUsers,
    private val target: ManagedUser,
) {
    suspend fun remove() {
        val session = screen.home.session
        val current = try {
            val access = viewModel.api.managedUserAccess(session)
            // Stops if the screen changed during the access call, so a stale result never
            // overwrites it.
            if (viewModel.mutableScreen.value !== pending) return
            // Without manage or delete rights nothing is deleted, and the user list is dropped
            // when manage is lacking.
            if (access.manage.not() || access.delete.not())
                screen.copy(
                    home = screen.home.copy(managedUserAccess = access),
                    users = screen.users.takeIf { access.manage },
                    removalNotice = R.string.access_denied,
                )
            else {
                viewModel.api.deleteManagedUser(session, target.id)
                screen.copy(
                    users = screen.users.orEmpty().filterNot { it.id == target.id },
                    removalNotice = R.string.managed_users_remove_success,
                )
            }
        } catch (failure: AuthException) {
            screen.copy(
                removalNotice = when (failure.reason) {
                    AuthFailure.AccessDenied -> R.string.access_denied
                    else -> R.string.managed_users_remove_failed
                },
            )
        }
        // Checked again because the screen may have changed during the calls above.
        if (viewModel.mutableScreen.value !== pending) return
        // The removal is finished, so the pending removal is cleared
        val result = current.copy(pendingRemoval = null)
        if (result.removalNotice == R.string.managed_users_remove_success)
            viewModel.loadManagedUsers(result)
        else viewModel.mutableScreen.value = result
    }
}
