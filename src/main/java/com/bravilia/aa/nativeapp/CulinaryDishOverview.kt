/*
 * Decodes one day's dish board from already-fetched JSON on the default dispatcher, using the API
 * base URL and the session's organization.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuthApi.culinaryDishOverview(
    wire: JSONObject,
    day: String,
    current: Session,
): CulinaryDishBoard = withContext(Dispatchers.Default) {
    CulinaryDishBoard.decode(wire, day, baseUrl, current.profile.organization)
}
