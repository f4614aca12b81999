/*
 * Passes session and JSON payload to api.culinaryAssortment, returning its
 * CulinaryAssortmentBoard.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

private suspend fun SessionViewModel.saveCulinaryAssortment(
    session: Session,
    payload: JSONObject,
): CulinaryAssortmentBoard =
    api.culinaryAssortment(session, payload)
