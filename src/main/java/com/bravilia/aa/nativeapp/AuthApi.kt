package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi(internal val baseUrl: String, private val pilotApiEntry: String = "") {
    internal val supportsSignedChatSession: Boolean
        get() = isLoopbackFixture() || baseUrl.trimEnd('/') == "https://platform.example"

    internal fun readSignedChatSession(payload: JSONObject): String? =
        (payload.opt("chat_session") as? String)?.trim()?.takeIf {
            supportsSignedChatSession && it.isNotEmpty() && it.length <= 1024
        }

    suspend fun appUpdate(channel: AppUpdateChannel, installed: String): AppUpdateCheck? = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) return@withContext null
        val url = URL(baseUrl.trimEnd('/') + "/api/push/${channel.endpoint}")
        val connection = open(url, null)
        try {
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val data = parseEnvelope(connection, maxChars = 32 * 1024, receiptOnly = true)
            AppUpdateCheck(
                target = data.appUpdateTarget(
                    channel = channel,
                    installed = installed,
                ),
            )
        } catch (_: AuthException) {
            null
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    suspend fun downloadAppUpdate(target: AppUpdateTarget, file: File, progress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            if (baseUrl.isBlank()) throw AuthException(AuthFailure.Unavailable)
            val url = URL(baseUrl.trimEnd('/') + target.path)
            val connection = open(url, null)
            connection.readTimeout = 30_000
            downloadResource(
                connection,
                destination = file,
                accept = "application/vnd.android.package-archive",
                maxBytes = 512 * 1024 * 1024,
                progress = progress,
            )
        }
    }

    // "root" signs in to the platform instead of an organization.
    suspend fun login(username: String, password: String): Session {
        OrganizationLock.validateLogin(username)
        if (username.equals("root", ignoreCase = true)) {
            return platformRootLogin(username, password)
        }
        val result = request(
            route = "auth/login",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("app_version", reportedAppVersion)
                .put("culinary_only_supported", true)
                .put("chat_session_supported", supportsSignedChatSession),
        )
        val user = result.optJSONObject("user") ?: invalidResponse()
        val profile = parseProfile(user)
        val branding = result.optJSONObject("branding")?.let(OrganizationBranding::parse)
        val organization = branding?.chainTitle
            ?: profile.organization

        return Session(
            profile = profile,
            organization = organization,
            culinarySession = result.optionalText("culinary_session"),
            branding = branding,
            chatSession = readSignedChatSession(result),
        )
    }

    private suspend fun platformRootLogin(username: String, password: String): Session {
        val result = request(
            route = "auth/rootLogin",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("platform_session_supported", true),
        )
        val user = result.optJSONObject("user") ?: invalidResponse()
        val profile = parseProfile(user, platformSignIn = true)
        val platform = (result.opt("platform_session") as? String)
            ?.takeIf { it.isNotBlank() && it.length <= 1024 }
            ?: invalidResponse()

        return Session(
            profile = profile,
            organization = "Art-Analytics",
            culinarySession = null,
            platformSession = platform,
        )
    }

    suspend fun platformOrganizations(current: Session): List<PlatformOrganization> {
        requirePlatformSession(current)
        val data = request(
            route = "organizations/nativeIndex",
            current = current,
        )
        val rows = data.optJSONArray("organizations") ?: invalidResponse()
        val organizations = (0 until rows.length()).map { index ->
            parsePlatformOrganization(rows.optJSONObject(index) ?: invalidResponse())
        }
        if (organizations.map { it.id }.toSet().size != organizations.size ||
            organizations.map { it.code }.toSet().size != organizations.size
        ) {
            invalidResponse()
        }
        return organizations
    }

    suspend fun createPlatformOrganization(
        current: Session,
        draft: PlatformOrganizationDraft,
    ): PlatformOrganization {
        requirePlatformSession(current, ApiFixtureRequestGuard.PLATFORM_CREATE)
        val data = request(
            route = "organizations/nativeCreate",
            body = JSONObject()
                .put("code", draft.code)
                .put("title", draft.title)
                .put("routes", JSONArray().apply {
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
        if (restored.id != target.id ||
            restored.routes != source.routes ||
            restored.version <= target.version ||
            restored.code == target.code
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
        if (archived.id != organization.id || !archived.archived || archived.version <= organization.version) invalidResponse()
        return archived
    }

}
