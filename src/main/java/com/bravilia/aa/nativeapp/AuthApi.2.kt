/*
 * Creates, updates, restores and archives platform organizations through the backend, turning each
 * reply's "organization" object into a PlatformOrganization. Each method first checks the session
 * with requirePlatformSession, builds a JSON body, calls request with a 256 KiB reply cap, then
 * parses the reply. A missing "organization" object goes to invalidResponse. Restore and archive
 * also compare the returned record with what was sent and reject replies that don't match.
 */
package com.bravilia.aa.nativeapp

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class AuthApi(internal val baseUrl: String, private val pilotApiEntry: String = "") {

    suspend fun createPlatformOrganization(
        current: Session,
        draft: PlatformOrganizationDraft,
    ): PlatformOrganization {
        // Only creation passes an extra guard argument and sets expectedStatus to HTTP 201; the
        // other calls leave the expected status to request's default.
        requirePlatformSession(current, ApiFixtureRequestGuard.PLATFORM_CREATE)
        val data = request(
            route = "organizations/nativeCreate",
            body = JSONObject()
                .put("code", draft.code)
                .put("title", draft.title)
                .put("routes", JSONArray().apply {
                    // Each route is sent as its own object holding only its apiValue under
                    // "route", keeping the order of draft.routes.
                    draft.routes.forEach { put(JSONObject().put("route", it.apiValue)) }
                }),
            current = current,
            maxChars = 256 * 1024,
            expectedStatus = HttpURLConnection.HTTP_CREATED,
        )
        return parsePlatformOrganization(data.optJSONObject("organization") ?: invalidResponse())
    }

    suspend fun updatePlatformOrganization(
        current: Session,
        organization: PlatformOrganization,
        draft: PlatformOrganizationDraft,
    ): PlatformOrganization {
        requirePlatformSession(current)
        // The version is converted before the request is built, so it is sent as a JSON-safe
        // integer.
        val version = organization.version.toJSONSafeInt()
        val data = request(
            route = "organizations/nativeUpdate",
            body = JSONObject()
                .put("id", organization.id)
                .put("version", version)
                .put("title", draft.title)
                .put("routes", JSONArray().apply {
                    draft.routes.forEach { put(JSONObject().put("route", it.apiValue)) }
                }),
            current = current,
            maxChars = 256 * 1024,
        )
        return parsePlatformOrganization(data.optJSONObject("organization") ?: invalidResponse())
    }

    suspend fun restorePlatformOrganization(
        current: Session,
        target: PlatformOrganization,
        source: PlatformOrganization,
    ): PlatformOrganization {
        requirePlatformSession(current)
        val targetVersion = target.version.toJSONSafeInt()
        // Both versions are converted before anything is sent, so the server sees the exact
        // revisions of target and source.
        val sourceVersion = source.version.toJSONSafeInt()
        val data = request(
            route = "organizations/nativeRestore",
            body = JSONObject()
                .put("id", target.id)
                .put("version", targetVersion)
                .put("source", JSONObject().put("id", source.id).put("version", sourceVersion)),
            current = current,
            maxChars = 256 * 1024,
        )
        val restored = parsePlatformOrganization(data.optJSONObject("organization") ?: invalidResponse())
        // The restored record must keep the target's id and code, take the source's routes, and
        // carry a newer version; for example, a target at version 4 needs a reply at version 5 or
        // higher.
        if (restored.id != target.id ||
            restored.routes != source.routes ||
            restored.version <= target.version ||
            restored.code != target.code
        ) invalidResponse()
        return restored
    }

    suspend fun archivePlatformOrganization(
        current: Session,
        organization: PlatformOrganization,
    ): PlatformOrganization {
        requirePlatformSession(current)
        val version = organization.version.toJSONSafeInt()
        val data = request(
            route = "organizations/nativeArchive",
            body = JSONObject()
                .put("id", organization.id)
                .put("version", version),
            current = current,
            maxChars = 256 * 1024,
        )
        val archived = parsePlatformOrganization(data.optJSONObject("organization") ?: invalidResponse())
        // The reply must keep the same id, be flagged archived, and have a version above the one
        // sent.
        if (archived.id != organization.id || !archived.archived || archived.version <= organization.version) invalidResponse()
        return archived
    }

}
