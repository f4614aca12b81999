/*
 * Fetches and publishes a session's managed-user roster, skipping null sessions and sessions whose
 * published roster already has a total; AuthException is ignored.
 */
package com.bravilia.aa.nativeapp

internal class SessionRosterLambda(private val model: SessionViewModel) {
    internal suspend operator fun invoke(session: Session?) {
        session ?: return
        if ((model.mutableManagedUserActivity.value?.takeIf { roster -> roster.session === session }?.total) != null) return
        try {
            model.publishManagedUserRoster(session, model.api.managedUsers(session))
        } catch (_: AuthException) {
        }
    }
}
