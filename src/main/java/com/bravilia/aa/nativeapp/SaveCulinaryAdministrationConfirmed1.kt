/*
 * Forwards a session and JSON payload to api.culinaryControlSettings, returning its
 * CulinaryControlSettings result.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

private suspend fun SessionViewModel.saveCulinaryAdministrationConfirmed(
    session: Session,
    payload: JSONObject,
): CulinaryControlSettings =
    api.culinaryControlSettings(session, payload)
