package com.bravilia.aa.nativeapp

import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class AuthApi {
    private val baseUrl = BuildConfig.PHP_API_BASE_URL.trim()
    private val pilotApiEntry = BuildConfig.PHP_PILOT_API_ENTRY.trim()

    fun parseEnvelope(
        connection: HttpURLConnection,
        maxChars: Int,
        receiptOnly: Boolean = false,
    ): JSONObject =
        connection.inputStream.bufferedReader().use { reader ->
            val envelope = JSONObject(readResponseText(reader, maxChars))
            if (receiptOnly) {
                // Only a JSON boolean true passes here, so "true" or 1 is rejected; the whole
                // envelope is returned rather than its data.
                if (envelope.opt("success") != true) invalidResponse()
                envelope
            } else if (envelope.optBoolean("success")) {
                envelope.optJSONObject("data") ?: invalidResponse()
            } else invalidResponse()
        }

    private fun readWriteError(connection: HttpURLConnection): String? =
        runCatching {
            // Any failure here, such as no error stream, bad JSON or oversized text, yields null.
            // A message is kept only if it is 1 to 600 characters after trimming.
            connection.errorStream?.bufferedReader()?.use { reader ->
                val envelope = JSONObject(readResponseText(reader, 8192))
                (envelope.opt("error") as? String ?: envelope.opt("message") as? String)
                    ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 600 }
            }
        }.getOrNull()

    private fun readResponseText(reader: BufferedReader, maxChars: Int): String {
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        return StringBuilder().run {
            while (true) {
                val read = reader.read(buffer)
                if (read == -1) break
                // Checked before appending, so text never grows past maxChars. With maxChars 8192,
                // reading 8192 chars and then 1 more throws.
                if (length + read > maxChars) invalidResponse()
                append(buffer, 0, read)
            }
            toString()
        }
    }

    internal fun parseProfile(data: JSONObject, platformSignIn: Boolean = false): Profile {
        // The camelCase key wins and must be a real boolean. A missing or non-boolean value on
        // both keys is invalid.
        val active = data.opt("isActive") as? Boolean ?: (data.opt("is_active") as? Boolean ?: invalidResponse())
        if (!active) throw AuthException(AuthFailure.AccessDenied)
        val id = optionalText(data, "id")
            ?: invalidResponse()
        val username = optionalText(data, "username")
            ?: invalidResponse()
        val role = optionalText(data, "role")
            ?: invalidResponse()
        val organization = optionalText(data, "org_code")
            ?: optionalText(data, "orgCode")
            ?: invalidResponse()
        val isRoot = data.optBoolean("isPlatformRoot") || data.optBoolean("is_platform_root")
        if (!platformSignIn && (organization == "root" || isRoot)) {
            throw AuthException(AuthFailure.UnsupportedAccount)
        }
        OrganizationLock.validateSession(organization)
        val profile = Profile(
            id = id,
            username = username,
            fullName = optionalText(data, "fullName") ?: optionalText(data, "full_name") ?: username,
            organization = organization,
            storeCode = optionalText(data, "storeCode") ?: optionalText(data, "store_code"),
            role = role,
            adminFlag = (data.opt("isAdmin").takeIf { it != null && it != JSONObject.NULL } ?: data.opt("is_admin"))
                ?.let { value ->
                    when (value) {
                        true, 1, 1L, "1", "true" -> true
                        false, 0, 0L, "0", "false" -> false
                        else -> null
                    }
                },
            avatar = optionalText(data, "avatar")
        )
        // Platform sign-in needs the response flag, the profile's isPlatformRoot, and adminFlag
        // exactly true; a null adminFlag is denied.
        if (platformSignIn && (!isRoot || !profile.isPlatformRoot || profile.adminFlag != true)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        return profile
    }

    private fun optionalText(data: JSONObject, key: String): String? =
        if (data.isNull(key)) null else data.optString(key).trim().ifEmpty { null }

    private fun invalidResponse(): Nothing = throw AuthException(AuthFailure.InvalidResponse)

    fun open(url: URL, current: Session?, publicPhoto: Boolean = false): HttpURLConnection {
        current?.profile?.organization?.let(OrganizationLock::validateSession)
        val root = current?.profile?.isPlatformRoot == true
        // Platform root accounts may only reach the root profile and organization management routes.
        if (root) {
            val query = url.query.orEmpty()
            val directRoute = query in setOf("route=auth/rootProfile", "route=organizations/nativeIndex", "route=organizations/nativeCreate")
            // The whole query must match, so extra parameters, zero ids or leading zeros are
            // denied.
            val organizationRoute = Regex("route=organizations/native(?:Settings|Update)/[1-9][0-9]*")
                .matches(query)
            if (!directRoute && !organizationRoute) throw AuthException(AuthFailure.AccessDenied)
        }
        return (url.openConnection() as HttpURLConnection).apply {
            // Redirect responses go back to the caller instead of being followed.
            instanceFollowRedirects = false
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("X-System-Analyst-Supported", "1")
            if (OrganizationLock.active && !publicPhoto) setRequestProperty("X-Org-Code", OrganizationLock.code)
            if (current != null) {
                if (root) {
                    // Root sessions send only the platform session header, never the acting-user
                    // headers.
                    setRequestProperty("X-Platform-Session", current.platformSession ?: throw AuthException(AuthFailure.AccessDenied))
                    return@apply
                }
                // An active organization lock overrides the profile's organization header.
                if (!OrganizationLock.active) setRequestProperty("X-Org-Code", current.profile.organization)
                setRequestProperty("X-Acting-User-Id", current.profile.id)
                setRequestProperty("X-Acting-User", current.profile.username)
                current.culinarySession?.let { setRequestProperty("X-Culinary-Session", it) }
            }
        }
    }

    fun open(route: String, current: Session?): HttpURLConnection {
        if (baseUrl.isBlank()) throw AuthException(AuthFailure.Unavailable)
        // Matching uses only the part before the first '&'; the full route is still sent.
        val routeName = route.substringBefore('&')
        val organization = current?.profile?.organization
        val usePilotEntry = pilotApiEntry.isNotEmpty() && organization == "pilot" && (
            routeName.startsWith("culinary/") ||
                routeName == "illiquids/save" ||
                routeName == "nosales/syncRecordChecked" ||
                (routeName == "reportdates/list" && "&product_id=" in route)
            )
        // A trailing slash on baseUrl is dropped so the path has a single separator.
        return open(URL("${baseUrl.trimEnd('/')}/${if (usePilotEntry) pilotApiEntry else "index.php"}?route=$route"), current)
    }

    fun isLoopbackFixture(): Boolean = false

    private fun acceptsPilotWrites(current: Session?): Boolean = false

    private data class FormUpload(
        val file: File,
        val name: String,
        val type: String,
        val field: String,
    )

}
