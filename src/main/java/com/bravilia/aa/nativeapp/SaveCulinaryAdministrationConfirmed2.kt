/*
 * Calls api.culinaryControlSettings with only the session, no payload, returning its settings.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.saveCulinaryAdministrationConfirmed(
    session: Session,
): CulinaryControlSettings =
    api.culinaryControlSettings(session)
