/*
 * Client for a PHP backend that signs users in, restores saved sessions and wraps the server
 * routes used by the culinary, archive, no-sales, storefront, task, note, warehouse and
 * platform-organization screens. Most JSON calls go through request(), which opens a connection
 * with open(route), writes an optional JSON body, maps HTTP statuses to AuthException failures and
 * unwraps the success/data envelope under a character cap. Binary exports stream through binary(),
 * multipart uploads go through writeMultipart or uploadJpeg, and file downloads through
 * downloadResource. The open(URL) overload attaches identity headers taken from the Session and
 * limits platform root sessions to a short list of organization-management routes. Many callers
 * check permissions locally before sending, then require the server to echo back what was sent,
 * turning any mismatch into InvalidResponse or Conflict.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.sequences.asSequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The instance holds only these two configuration strings, trimmed once at construction. Every
 * call opens and disconnects its own connection, so no connection state is kept between calls.
 */
class AuthApi(
    internal val baseUrl: String = BuildConfig.PHP_API_BASE_URL.trim(),
    private val pilotApiEntry: String = BuildConfig.PHP_PILOT_API_ENTRY.trim(),
) {
    /**
     * True for the loopback fixture, or when baseUrl equals one fixed server address after
     * trailing slashes are stripped. The value decides both what login advertises and whether a
     * chat session in a response is kept.
     */
    internal val supportsSignedChatSession: Boolean
        get() = isLoopbackFixture() || baseUrl.trimEnd('/') == "https://platform.example"

    /**
     * Yields the trimmed chat_session string only when this server supports signed chat sessions
     * and the text is 1 to 1024 characters long. A non-string, blank or longer value gives null
     * instead of an error, so sign-in still succeeds without chat.
     */
    internal fun readSignedChatSession(payload: JSONObject): String? =
        (payload.opt("chat_session") as? String)?.trim()?.takeIf {
            supportsSignedChatSession && it.isNotEmpty() && it.length <= 1024
        }

    /**
     * Returns null for every failure: a blank base URL, a status other than 200, or any
     * AuthException, IOException or JSONException. The check therefore never stops the caller. The
     * connection is opened with no session, so no identity headers are sent.
     */
    suspend fun appUpdate(channel: AppUpdateChannel, installed: String): AppUpdateCheck? = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) return@withContext null
        val url = URL(baseUrl.trimEnd('/') + "/api/push/${channel.endpoint}")
        val connection = open(url, null)
        try {
            connection.setRequestProperty("Accept", "application/json")
            // A status other than 200 returns early. The finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // receiptOnly passes the whole envelope, not its data object, to appUpdateTarget. The
            // body is capped at 32 KiB.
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

    /**
     * Unlike appUpdate, this method throws: a blank base URL becomes Unavailable, and download
     * problems surface from downloadResource as AuthException or AppUpdateStorageException. The
     * package may be up to 512 MiB.
     */
    suspend fun downloadAppUpdate(target: AppUpdateTarget, file: File, progress: (Float?) -> Unit) {
        withContext(Dispatchers.IO) {
            if (baseUrl.isBlank()) throw AuthException(AuthFailure.Unavailable)
            // target.path is appended to the base URL without a separator, so it has to begin with
            // its own slash.
            val url = URL(baseUrl.trimEnd('/') + target.path)
            val connection = open(url, null)
            // Raised from the 5 s default set in open() to 30 s, so that long pauses during a
            // large package transfer do not end the read.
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
        // The username is checked against the organization lock before any request is sent.
        OrganizationLock.validateLogin(username)
        // The match ignores case, so "Root" or "ROOT" also take the platform sign-in path.
        if (username.equals("root", ignoreCase = true)) {
            return platformRootLogin(username, password)
        }
        // Besides the credentials, the body reports the app version and declares that this client
        // handles culinary-only accounts. chat_session_supported mirrors
        // supportsSignedChatSession, telling the server whether a signed chat session will be
        // accepted.
        val result = request(
            route = "auth/login",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("app_version", reportedAppVersion)
                .put("culinary_only_supported", true)
                .put("chat_session_supported", supportsSignedChatSession),
        )
        // A missing user object fails the login. parseProfile then rejects inactive accounts, and
        // on this path also rejects accounts flagged as platform root or belonging to the "root"
        // organization.
        val user = result.optJSONObject("user") ?: invalidResponse()
        val profile = parseProfile(user)
        val branding = result.optJSONObject("branding")?.let(OrganizationBranding::parse)
        // The displayed organization name prefers the chain title from the branding block and
        // falls back to the profile's organization code.
        val organization = branding?.chainTitle
            ?: profile.organization

        // culinary_session is kept only if it is non-blank text. The chat session passes through
        // readSignedChatSession, so it is null whenever the server does not support it.
        return Session(
            profile = profile,
            organizationName = organization,
            culinarySession = result.optionalText("culinary_session"),
            branding = branding,
            chatSession = readSignedChatSession(result),
        )
    }

    /**
     * Sends the credentials to the root sign-in route and declares support for platform sessions.
     * parseProfile with platformSignIn = true requires root flags and an admin flag of true.
     */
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
        // The platform session must be a non-blank string of at most 1024 characters. Otherwise
        // the whole sign-in fails, because every later platform call needs it.
        val platform = (result.opt("platform_session") as? String)
            ?.takeIf { it.isNotBlank() && it.length <= 1024 }
            ?: invalidResponse()

        // A platform session carries a fixed organization name, no culinary session, no branding
        // and no chat session. open() later sends only X-Platform-Session for it.
        return Session(
            profile = profile,
            organizationName = "Art-Analytics",
            culinarySession = null,
            platformSession = platform,
        )
    }

    /**
     * Requires a platform session and calls one of the routes that open() allows for root
     * accounts. Each row has to parse. A single malformed row, a missing array, or a repeated id
     * or code rejects the whole list.
     */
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
        // Duplicates are found by comparing set sizes. For example, rows with ids 3, 5 and 3 give
        // a set of two against a list of three, which is invalid.
        if (organizations.map { it.id }.toSet().size != organizations.size ||
            organizations.map { it.code }.toSet().size != organizations.size
        ) {
            invalidResponse()
        }
        return organizations
    }

    /**
     * Fetches one organization's editable settings and checks that the returned organization has
     * the same id and code as the one requested.
     */
    suspend fun platformOrganizationSettings(
        current: Session,
        original: PlatformOrganization
    ): PlatformOrganizationSettings {
        requirePlatformSession(current)
        val response = request("organizations/nativeSettings/${original.id}", current = current)
        val organization = response.optJSONObject("organization")?.let(::parsePlatformOrganization)
            ?: invalidResponse()
        if (organization.id != original.id || organization.code != original.code) invalidResponse()
        // The revision must be exactly 64 characters of lowercase hex. Uppercase letters, other
        // lengths or a non-string value are rejected.
        val revision = (response.opt("revision") as? String)
            .takeIf { it?.matches(Regex("[a-f0-9]{64}")) == true}
            ?: invalidResponse()
        val rawGroups = response.optJSONArray("groups") ?: invalidResponse()
        // groupIds and fieldIds are filled while the groups are built. Field ids therefore have to
        // be unique across all groups, not only within one group.
        val groupIds = HashSet<String>()
        val fieldIds = HashSet<String>()
        val groups = List(rawGroups.length()) { groupIndex ->
            val rawGroup = rawGroups.optJSONObject(groupIndex) ?: invalidResponse()
            val id = rawGroup.optionalText("id") ?: invalidResponse()
            if (!groupIds.add(id)) invalidResponse()
            val rawFields = rawGroup.optJSONArray("fields") ?: invalidResponse()
            val fields = List(rawFields.length()) { fieldIndex ->
                val rawField = rawFields.optJSONObject(fieldIndex) ?: invalidResponse()
                val fieldId = rawField.optionalText("id") ?: invalidResponse()
                if (!fieldIds.add(fieldId)) invalidResponse()
                // The field id is added to fieldIds before a hidden type is dropped, so a hidden
                // field's id still counts when checking for duplicates.
                val type = rawField.optionalText("type") ?: invalidResponse()
                // Hidden fields are left out of the editable settings.
                if (type == "hidden") return@List null
                // Any type outside this set fails the whole response rather than skipping one
                // field.
                if (type !in setOf("text", "number", "url", "color", "bool", "launcher_icon")) {
                    invalidResponse()
                }
                // The value must be a JSON string even for number and bool fields.
                // PlatformSettingField.accepts decides which strings fit the type.
                val value = rawField.opt("value") as? String ?: invalidResponse()
                // The label falls back to the field id. A bool field whose current value fails
                // accepts() makes the response invalid.
                PlatformSettingField(
                    fieldId,
                    rawField.optionalText("label") ?: fieldId,
                    type,
                    value
                ).also { field -> if (type == "bool" && !field.accepts(value)) invalidResponse() }
            }.filterNotNull()
            // The group label falls back to its id. Groups left with no fields after hidden ones
            // are dropped are filtered out of the result.
            PlatformSettingGroup(id, rawGroup.optionalText("label") ?: id, fields)
        }.filter { it.fields.isNotEmpty() }
        return PlatformOrganizationSettings(organization, groups, revision)
    }

    /**
     * Everything is checked locally before sending. Failures throw InvalidResponse even though
     * nothing has gone to the server. The snapshot's revision travels with the edit.
     */
    suspend fun updatePlatformOrganizationSettings(
        current: Session,
        snapshot: PlatformOrganizationSettings,
        title: String,
        active: Boolean,
        settings: Map<String, String>
    ): PlatformOrganization {
        requirePlatformSession(current)
        val normalized = title.trim()
        // The 255 limit counts Unicode code points, not UTF-16 units, so a character outside the
        // Basic Multilingual Plane counts as one.
        if (normalized.isEmpty() || normalized.codePointCount(0, normalized.length) > 255) invalidResponse()
        // Each setting id must exist in the snapshot and its value must pass that field's
        // accepts(). An empty map passes and sends no setting changes.
        settings.forEach { (id, value) ->
            val field = snapshot.fields[id] ?: invalidResponse()
            if (!field.accepts(value)) invalidResponse()
        }
        val original = snapshot.organization
        val result = request(
            "organizations/nativeSettings/${original.id}",
            JSONObject()
                .put("revision", snapshot.revision)
                .put("display_name", normalized)
                .put("is_active", active)
                .put("settings", JSONObject(settings)),
            current,
            httpMethod = "PUT",
            expectedStatus = 200
        )
        val updated = parsePlatformOrganization(result)
        // The response must keep the same id and code and reflect exactly the new title and active
        // flag. Otherwise the update is treated as invalid.
        if (updated.id != original.id || updated.code != original.code || updated.title != normalized || updated.active != active) invalidResponse()
        return updated
    }

    /**
     * Sends the original title and active flag as expected values alongside the new ones. The
     * server can then compare them with the stored row.
     */
    suspend fun updatePlatformOrganization(
        current: Session,
        original: PlatformOrganization,
        title: String,
        active: Boolean
    ): PlatformOrganization {
        requirePlatformSession(current)
        val normalized = title.trim()
        if (normalized.isEmpty() ||
            normalized.codePointCount(0, normalized.length) > 255
        ) {
            invalidResponse()
        }
        // The organization id is placed in the route path. open() accepts it for root sessions
        // only as a positive number without leading zeros.
        val result = request(
            "organizations/nativeUpdate/${original.id}",
            JSONObject()
                .put("expected_display_name", original.title)
                .put("expected_is_active", original.active)
                .put("display_name", normalized)
                .put("is_active", active),
            current,
            httpMethod = "PUT",
            expectedStatus = 200
        )
        val updated = parsePlatformOrganization(result)
        if (updated.id != original.id || updated.code != original.code ||
            updated.title != normalized || updated.active != active) {
            invalidResponse()
        }
        return updated
    }

    /**
     * The draft has to validate cleanly. A non-null result from validate() is treated as
     * InvalidResponse before any request is sent. The server must answer 201.
     */
    suspend fun createPlatformOrganization(
        current: Session,
        draft: PlatformOrganizationCreation
    ): PlatformOrganization {
        requirePlatformSession(current)
        if (draft.validate() != null) invalidResponse()
        val code = draft.normalizedCode
        val title = draft.normalizedTitle
        val database = draft.normalizedDatabase
        val body = JSONObject().put("code", code).put("display_name", title)
        // db_name is sent only when the draft names a database. Otherwise the server chooses it.
        if (database.isNotEmpty()) body.put("db_name", database)
        val result = request(
            "organizations/nativeCreate",
            body,
            current,
            expectedStatus = 201
        )
        val organization = parsePlatformOrganization(result)
        // Without an explicit name the expected database is "org_" plus the code with hyphens
        // turned into underscores. For example, code "north-east" gives "org_north_east".
        val expectedDatabase = database.ifEmpty {
            "org_" + code.replace('-', '_')
        }
        // The created organization must echo the code and title, use the expected database, and
        // start active.
        if (organization.code != code || organization.title != title ||
            organization.databaseName != expectedDatabase ||
            !organization.active) {
            invalidResponse()
        }
        return organization
    }

    /**
     * Runs before any network call: only a profile marked platform root with a non-blank platform
     * session may continue.
     */
    private fun requirePlatformSession(current: Session) {
        if (!current.profile.isPlatformRoot ||
            current.platformSession.isNullOrBlank()) {
            throw AuthException(AuthFailure.AccessDenied)
        }
    }

    /**
     * Parses one organization row. The id must be a positive whole number, so "0", "-4" or "abc"
     * are rejected. The display name must be a non-blank JSON string.
     */
    private fun parsePlatformOrganization(
        row: JSONObject
    ): PlatformOrganization {
        val rawId = row.optionalText("id") ?: invalidResponse()
        val id = rawId.toLongOrNull()?.takeIf { it > 0 }
            ?: invalidResponse()
        val code = row.optionalText("code") ?: invalidResponse()
        val display = (row.opt("display_name") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: invalidResponse()
        // The active flag accepts 1 or 0 as int, long or string, as well as JSON booleans.
        // Anything else, including a missing value, is invalid.
        val active = when (row.opt("is_active")) {
            1, 1L, "1", true -> true
            0, 0L, "0", false -> false
            else -> invalidResponse()
        }
        return PlatformOrganization(
            code,
            display,
            row.optionalText("db_name"),
            active,
            id
        )
    }

    /**
     * Re-validates a saved session against the server. Root sessions go through the root profile
     * route. Other sessions go through auth/me. The user id must be unchanged, and for
     * organization users the organization as well.
     */
    suspend fun restore(saved: Session): Session {
        val profile = saved.profile
        OrganizationLock.validateSession(profile.organization)
        if (profile.isPlatformRoot) {
            // A root profile without a stored platform session cannot be restored.
            val platformSession = saved.platformSession ?: throw AuthException(AuthFailure.AccessDenied)
            val response = request("auth/rootProfile", current = saved)
            val refreshed = parseProfile(response, platformSignIn = true)
            if (refreshed.id != profile.id) throw AuthException(AuthFailure.AccessDenied)
            // The saved organization name and platform session are kept. The refreshed profile
            // replaces the stored one.
            return Session(refreshed, saved.organizationName, null, platformSession = platformSession)
        } else {
            // The encoded username becomes a separate query parameter, because open(route) appends
            // the route text directly after "route=".
            val encoded = URLEncoder.encode(profile.username, "UTF-8")
            val response = request("auth/me&username=$encoded", current = saved)
            val refreshed = parseProfile(response)
            // A different id or organization means the stored session no longer matches the
            // account, so restore is denied.
            if (refreshed.id != profile.id || refreshed.organization != profile.organization) throw AuthException(AuthFailure.AccessDenied)
            // Culinary session and branding are carried over as stored. The chat session survives
            // only if the role and the store code are both unchanged, and is dropped otherwise.
            // The store name is read from either of two key spellings.
            val chatSession = saved.chatSession
            return Session(
                refreshed,
                saved.organizationName,
                saved.culinarySession,
                saved.branding.value,
                if (refreshed.role == profile.role && refreshed.storeCode == profile.storeCode) chatSession else null,
                response.storefrontText("storeName") ?: response.storefrontText("store_name")
            )
        }
    }

    suspend fun organizationBranding(session: Session? = null): OrganizationBranding? {
        // Uses the session's organization, else the locked organization code when one is set. With
        // neither, it returns null without a request.
        val organization = session?.profile?.organization ?: OrganizationLock.code.ifEmpty { null } ?: return null
        val encoded = URLEncoder.encode(organization, "UTF-8")
        val response = request("auth/branding&org_code=$encoded", current = session)
        val returned = response.opt("org_code")
        // An org_code in the response must match the requested organization. A response with no
        // org_code is accepted.
        if (returned != null && returned != organization) throw AuthException(AuthFailure.AccessDenied)
        return response.optJSONObject("branding")?.let { OrganizationBranding.parse(it) }
    }

    /**
     * Reports which catalog file the server currently holds and whether an import is running. The
     * org_code must match the session's organization.
     */
    suspend fun catalogGeneration(current: Session): CatalogGeneration {
        val data = request("sync/getTableFileDate", current = current)
        if (data.optionalText("org_code") != current.profile.organization) throw AuthException(AuthFailure.AccessDenied)
        // uses_table_file must be a real JSON boolean. A number or string fails the check.
        if (data.opt("uses_table_file") !is Boolean) invalidResponse()
        // file_datetime is preferred. file_date is the fallback.
        val generationText = data.optionalText("file_datetime") ?: data.optionalText("file_date")
        val uploading = data.optBoolean("is_importing")
        // A table-file server must name a generation unless an import is in progress.
        if (data.optBoolean("uses_table_file") && generationText == null && !uploading) invalidResponse()
        // When the server does not use a table file the generation is always null, even if a date
        // was sent.
        return CatalogGeneration(if (data.optBoolean("uses_table_file")) generationText else null, uploading)
    }

    /**
     * The store filter is added only when a store is given. download() copies the response bytes
     * to destination unchanged.
     */
    suspend fun downloadProducts(current: Session, store: String?, destination: File) {
        val route = "sync/export&table=products&format=binary&fmt=2&compression=gzip" +
            store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        download(route, current, destination)
    }

    /**
     * Fetches the whole no-sales table with no store filter.
     */
    suspend fun downloadNoSales(current: Session, destination: File) {
        download("sync/export&table=nosales&format=binary&fmt=2&compression=gzip", current, destination)
    }

    /**
     * Unlike downloadSalesDynamics, this store-filtered sales export makes no permission check of
     * its own.
     */
    suspend fun downloadNoSalesDailySales(current: Session, store: String, destination: File) {
        download(
            "sync/export&table=sales&format=binary&fmt=2&compression=gzip&store_code=" + URLEncoder.encode(store, "UTF-8"),
            current,
            destination
        )
    }

    /**
     * The same sales export without a store filter, allowed only for profiles that can view sales
     * dynamics.
     */
    suspend fun downloadSalesDynamics(current: Session, destination: File) {
        if (!current.profile.canViewSalesDynamics) throw AuthException(AuthFailure.AccessDenied)
        download("sync/export&table=sales&format=binary&fmt=2&compression=gzip", current, destination)
    }

    /**
     * Responses may reach 8 MiB. The store filter is optional.
     */
    suspend fun culinaryOverview(current: Session, day: String, store: String?): JSONObject {
        val encodedDay = URLEncoder.encode(day, "UTF-8")
        val storeQuery = store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return request("culinary/sync&report_date=$encodedDay$storeQuery", current = current, maxChars = 8_388_608)
    }

    suspend fun culinaryHistory(
        current: Session,
        day: String,
        store: String?,
        product: String?,
        before: String?
    ): JSONObject {
        // Only parameters that are present end up in the query string.
        val query = mapOf(
            "report_date" to day,
            "store_code" to store,
            "product_id" to product,
            "before" to before
        ).mapNotNull { (key, value) -> value?.let { "&$key=${URLEncoder.encode(it, "UTF-8")}" } }
        // Example: day D with only product "42" gives
        // "culinary/history&report_date=D&product_id=42". Parameters keep the order of the map.
        return request("culinary/history" + query.joinToString(""), current = current, maxChars = 8_388_608)
    }

    // True for non-root users of the "nash" organization on the production server.
    private fun usesNashProduction(current: Session): Boolean =
        baseUrl.trimEnd('/') == "https://production.example" &&
            current.profile.organization == "nash" &&
            !current.profile.isPlatformRoot

    /**
     * && binds tighter than ||, so the culinary-session requirement applies only to the
     * pilot-writes branch. The loopback fixture and nash production allow submissions without it.
     */
    fun canSubmitCulinaryPreorders(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current) ||
            acceptsPilotWrites(current) && !current.culinarySession.isNullOrBlank()

    /**
     * On the pilot branch a report also needs a configured pilot entry, on top of the preorder
     * conditions.
     */
    fun canSubmitCulinaryReport(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current) ||
            pilotApiEntry.isNotEmpty() && canSubmitCulinaryPreorders(current)

    /**
     * Configuration changes need the manageSettings access flag in addition to preorder submission
     * rights.
     */
    fun canManageCulinaryConfiguration(current: Session): Boolean =
        current.culinaryAccess.value.manageSettings && canSubmitCulinaryPreorders(current)

    /**
     * For nash production the server must also report no-delivery support. The pilot branch needs
     * the pilot entry and a culinary session instead.
     */
    fun canMarkCulinaryNoDelivery(current: Session, serverSupportsNoDelivery: Boolean): Boolean =
        isLoopbackFixture() || usesNashProduction(current) && serverSupportsNoDelivery ||
            acceptsPilotWrites(current) && pilotApiEntry.isNotEmpty() && !current.culinarySession.isNullOrBlank()

    /**
     * Illiquid submissions are limited to the loopback fixture and nash production. There is no
     * pilot branch.
     */
    fun canSubmitIlliquids(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current)

    internal suspend fun markCulinaryNoDelivery(
        current: Session,
        day: String,
        store: String,
        product: String,
        slot: CulinarySlot,
        marked: Boolean,
        serverSupportsNoDelivery: Boolean
    ) {
        // Both the caller's rights and the slot's own support are checked before anything is sent.
        if (!canMarkCulinaryNoDelivery(current, serverSupportsNoDelivery) || !slot.supportsNoDelivery) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val body = JSONObject()
            .put("report_date", day)
            .put("store_code", store)
            .put("product_id", product)
            .put("slot", slot.wire)
            .put("no_delivery", marked)
        // Posted to culinary/save, where request() maps a 422 status to ConfirmCulinaryStock.
        val response = request("culinary/save", body = body, current = current)
        // The server must echo back the day and the stored flag.
        if (response.opt("report_date") != day || response.opt("no_delivery") != marked) invalidResponse()
    }

    /**
     * Reads reminders with the spare-window flag set.
     */
    suspend fun culinaryReminders(current: Session): JSONObject =
        request("culinary/reminders&spare_window=1", current = current)

    internal suspend fun culinaryDishOverview(current: Session, day: String): CulinaryDishBoard {
        // Viewing dishes needs the viewDishes access flag.
        if (!current.culinaryAccess.value.viewDishes) throw AuthException(AuthFailure.AccessDenied)
        // The by_dish flag asks for the per-dish layout, up to 8 MiB. The JSON is handed to the
        // three-argument culinaryDishOverview overload.
        val value = request(
            "culinary/sync&by_dish=1&report_date=${URLEncoder.encode(day, "UTF-8")}",
            null,
            current,
            8388608
        ) as JSONObject
        // The board is assembled off the calling thread.
        return withContext(Dispatchers.Default) { culinaryDishOverview(value, day, current) }
    }
    internal suspend fun changeCulinaryShipment(
        current: Session,
        day: String,
        store: String,
        product: String,
        slot: CulinarySlot,
        weight: String
    ): CulinaryShipmentBadgeData {
        // Needs report rights, a non-blank culinary session and the editShipment access flag.
        if (!canSubmitCulinaryReport(current) || current.culinarySession.isNullOrBlank() || !current.culinaryAccess.value.editShipment)
            throw AuthException(AuthFailure.AccessDenied)
        // The wire names are shifted: Noon is sent as "morning" and Evening as "afternoon". Any
        // other slot is rejected.
        val controlSlot = when (slot) {
            CulinarySlot.Noon -> "morning"
            CulinarySlot.Evening -> "afternoon"
            else -> invalidResponse()
        }
        // Because a body is posted to culinary/shipments, request() treats it as a write. A 400
        // becomes InvalidResponse carrying the server's message, and 403, 404 and 409 also carry
        // it.
        val result = CulinaryShipmentBadgeData.read(
            request(
                "culinary/shipments",
                JSONObject()
                    .put("target_date", day)
                    .put("store_code", store)
                    .put("product_id", product)
                    .put("control_slot", controlSlot)
                    .put("quantity_kg", weight),
                current = current
            ) as JSONObject
        ) ?: invalidResponse()
        // The server must echo back exactly the requested quantity.
        val quantity = result.quantity
        // compareTo ignores scale, so a returned "2.50" matches a requested "2.5".
        if (quantity == null || quantity.compareTo(BigDecimal(weight)) != 0) invalidResponse()
        return result
    }
    internal suspend fun culinaryMeanAdjustments(
        current: Session,
        store: String,
        product: String,
        changes: Map<CulinarySlot, CulinaryMeanChange>? = null
    ): CulinaryMeanBoard {
        // Reading needs canViewCulinaryMeans. Sending changes also needs report submission rights.
        if (!current.canViewCulinaryMeans || (changes != null && !canSubmitCulinaryReport(current))) throw AuthException(AuthFailure.AccessDenied)
        // With no changes this is a GET carrying store and product in the query. With changes it
        // is a POST whose changes object is keyed by each slot's wire name.
        val value = if (changes == null) request(
            "culinary/meanAdjustments&store_code=${URLEncoder.encode(store, "UTF-8")}&product_id=${URLEncoder.encode(product, "UTF-8")}",
            current = current
        ) as JSONObject else request(
            "culinary/meanAdjustments",
            JSONObject()
                .put("store_code", store)
                .put("product_id", product)
                .put("changes", JSONObject(changes.mapKeys { it.key.wire }.mapValues { it.value.payload() })),
            current
        ) as JSONObject
        return CulinaryMeanBoard.decode(value, store, product)
    }
    suspend fun culinaryControlSettings(current: Session, body: JSONObject? = null): CulinaryControlSettings {
        // Reading needs manageSettings. A non-null body turns the call into a POST write, which
        // also needs configuration-management rights.
        if (!current.culinaryAccess.value.manageSettings || (body != null && !canManageCulinaryConfiguration(current)))
            throw AuthException(AuthFailure.AccessDenied)
        return CulinaryControlSettings.decode(request("culinary/settings", body, current) as JSONObject)
    }
    /**
     * Lists culinary access per role for callers who may manage that access.
     */
    suspend fun culinaryRoleAccess(current: Session): List<CulinaryRoleAccess> {
        if (!current.canManageCulinaryAccess) throw AuthException(AuthFailure.AccessDenied)
        return CulinaryRoleAccess.read(request("culinary/access", current = current) as JSONObject)
    }
    suspend fun writeCulinaryRoleAccess(
        current: Session,
        role: CulinaryRoleAccess,
        changes: Map<RolePermission, Boolean>
    ) {
        // Only editable roles can be changed.
        if (!current.canManageCulinaryAccess || !role.editable) throw AuthException(AuthFailure.AccessDenied)
        // An empty change set, or any permission outside culinaryAccessRights, is refused before
        // sending.
        if (changes.isEmpty() || changes.keys.any { it !in culinaryAccessRights }) invalidResponse()
        // Permissions are keyed by enum name. For this route request() attaches the HTTP status to
        // 403 and 404 failures.
        val written = request(
            "culinary/access",
            JSONObject().put("role", role.role).put("permissions", JSONObject(changes.mapKeys { it.key.name })),
            current
        ) as JSONObject
        // The response must name the same role.
        if (written.optString("role") != role.role) invalidResponse()
    }

    suspend fun culinaryAssortment(current: Session, body: JSONObject? = null): CulinaryAssortmentBoard {
        if (!current.culinaryAccess.value.canEdit(RolePermission.canEditCulinaryAssortment) || body != null && !canManageCulinaryConfiguration(current)) throw AuthException(AuthFailure.AccessDenied)
        // Reading needs the assortment edit permission. A body makes it a write that also needs
        // configuration-management rights. Responses may reach 4 MiB.
        return CulinaryAssortmentBoard.decode(request("culinary/assortment", body, current, 4194304))
    }

    suspend fun culinaryDailyReport(current: Session, day: String): CulinaryDailyReport {
        // Only organization roots may read the daily report.
        if (!current.profile.isOrganizationRoot) throw AuthException(AuthFailure.AccessDenied)
        // A missing culinary session is reported as InvalidCredentials rather than AccessDenied.
        if (current.culinarySession.isNullOrBlank()) throw AuthException(AuthFailure.InvalidCredentials)
        val route = "culinary/dailyReport&report_date=${URLEncoder.encode(day, "UTF-8")}"
        val response = request(route, null, current, 8388608)
        // JSON errors raised while parsing the report become InvalidResponse.
        return try {
            CulinaryDailyReport.parse(response, day)
        } catch (_: JSONException) {
            invalidResponse()
        }
    }

    /**
     * Returns the raw data object for the day's preorders, up to 8 MiB.
     */
    suspend fun culinaryPreorders(current: Session, day: String) =
        request("culinary/preorders&report_date=${URLEncoder.encode(day, "UTF-8")}", null, current, 8388608)

    /**
     * Returns the raw data of the role-permissions index. readRolePermissions and rolePermissions
     * build on it.
     */
    suspend fun archivePermissions(current: Session) = request("rolePermissions/index", current = current)

    suspend fun readRolePermissions(current: Session): RolePermissions {
        if (!current.profile.canOpenRolePermissions) throw AuthException(AuthFailure.AccessDenied)
        val response = archivePermissions(current)
        // A scope naming another organization is denied. A response without a scope is accepted.
        val scope = response.storefrontText("org_code")
        if (scope != null && scope != current.profile.organization) throw AuthException(AuthFailure.AccessDenied)
        // An empty JSON array counts as "no configuration". A non-empty array, or any other type,
        // is invalid.
        return when (val configuration = response.opt("permissions")) {
            is JSONObject -> RolePermissions(configuration)
            is JSONArray -> if (configuration.length() == 0) RolePermissions(null) else invalidResponse()
            else -> invalidResponse()
        }
    }

    /**
     * Validates every leaf of the change set locally, then sends it with PUT.
     */
    suspend fun writeRolePermissions(current: Session, changes: JSONObject) {
        if (!current.profile.canEditRolePermissions) throw AuthException(AuthFailure.AccessDenied)
        // count is the number of individual flags sent. For example, two roles with three and two
        // flags give 5.
        var count = 0
        for (role in changes.keys()) {
            // Each role must map to a non-empty object.
            val rolePermissions = changes.optJSONObject(role) ?: invalidResponse()
            if (rolePermissions.length() == 0) invalidResponse()
            for (name in rolePermissions.keys()) {
                // The name must exactly match a RolePermission entry.
                val permission = RolePermission.entries.firstOrNull { it.name == name } ?: invalidResponse()
                // Rights the caller itself cannot edit are denied. Combinations that can never be
                // written, or values that are not booleans, are invalid.
                if (!current.canEditRoleField(permission)) throw AuthException(AuthFailure.AccessDenied)
                if (!canWriteRolePermission(role, permission) || rolePermissions.opt(name) !is Boolean) invalidResponse()
                count += 1
            }
        }
        // An empty changes object is refused.
        if (count == 0) invalidResponse()
        val response = request("rolePermissions/update", JSONObject().put("permissions", changes), current, httpMethod = "PUT")
        // updatedCount must equal the number of flags sent, whether it arrives as an int or a
        // long.
        if (response.opt("updatedCount") !in listOf(count, count.toLong())) invalidResponse()
    }

    suspend fun canViewOtherStores(current: Session): Boolean {
        val role = current.profile.permissionsRole
        // Used only when nothing is configured, including when the permissions route is denied and
        // rolePermissions returns null.
        val fallback = role == "root" || current.profile.canViewArchiveByDefault
        // A configured value for the role always overrides the fallback. A system analyst without
        // its own value takes the director's.
        return rolePermissions(current).configuredPermission(role, "canViewOtherStores") ?: fallback
    }

    /**
     * Each of the two rights uses its configured value when present and the profile's defaults
     * otherwise.
     */
    suspend fun managedUserAccess(current: Session): ManagedUserAccess {
        val role = current.profile.permissionsRole
        val defaults = current.profile.managedUserAccessDefaults
        val configuration = rolePermissions(current)
        return ManagedUserAccess(
            manage = configuration.configuredPermission(role, "canManageUsers") ?: defaults.manage,
            delete = configuration.configuredPermission(role, "canDeleteUsers") ?: defaults.delete,
        )
    }

    suspend fun managedUsers(current: Session): List<ManagedUser> {
        // The user index may be up to 8 MiB.
        val response = request("users/index", null, current, 8388608)
        // The response must belong to the caller's organization.
        if (!response.matchesOrganization(current.profile.organization, false)) throw AuthException(AuthFailure.AccessDenied)
        // A roster that cannot be built is invalid.
        return response.managedUserRoster(current.profile.organization) ?: invalidResponse()
    }

    /**
     * Loads one user for editing. The id passes through managedUserRoute, so only plain ids reach
     * the path.
     */
    suspend fun managedUserDetails(current: Session, id: String): ManagedUserDraft {
        val body = request(route = managedUserRoute("show", id), current = current) as JSONObject
        // The returned user must be the requested one and belong to the caller's organization.
        if (id != body.lockId("id") ||
            body.storefrontText("org_code")?.let { it != current.profile.organization } == true
        ) invalidResponse()
        // fieldPermissions may be an object, an empty array, null or missing. The three non-object
        // forms all give an empty map.
        val rawFields = body.opt("fieldPermissions")
        val fields = when (rawFields) {
            is JSONObject -> rawFields.keys().asSequence().associateWith { key ->
                val value = rawFields.opt(key)
                when {
                    // Only booleans or the numbers 1 and 0 are accepted. A string such as "1"
                    // makes the whole response invalid.
                    value == true || value == 1 || value == 1L -> true
                    value == false || value == 0 || value == 0L -> false
                    else -> invalidResponse()
                }
            }
            // An empty JSON array stands for an empty permission map.
            is JSONArray -> {
                if (rawFields.length() != 0) invalidResponse()
                emptyMap()
            }
            null, JSONObject.NULL -> emptyMap()
            else -> invalidResponse()
        }
        // If the displayed username starts with the organization's prefix, ignoring case, the
        // prefix is removed for editing. Otherwise the name is shown as returned.
        val prefix = managedUserPrefix(current.profile.organization)
        val displayed = body.storefrontText("username") ?: invalidResponse()
        // Email is optional and becomes empty text. A missing isActive reads as false. The
        // returned field permissions override the defaults key by key.
        return ManagedUserDraft(
            username = if (displayed.startsWith(prefix, ignoreCase = true)) {
                displayed.drop(prefix.length)
            } else {
                displayed
            },
            fullName = body.storefrontText("fullName") ?: invalidResponse(),
            email = body.storefrontText("email").orEmpty(),
            role = body.storefrontText("role") ?: invalidResponse(),
            storeCode = body.storefrontText("storeCode"),
            active = body.optBoolean("isActive"),
            fields = managedUserFieldDefaults + fields
        )
    }

    suspend fun managedUserStores(current: Session): List<ManagedUserStore> {
        val body = request(route = "stores/index", current = current) as JSONObject
        val stores = body.optJSONArray("stores") ?: invalidResponse()
        // Every store needs a code and a title, or the whole list is invalid.
        val result = buildList {
            for (index in 0 until stores.length()) {
                val store = stores.optJSONObject(index) ?: invalidResponse()
                add(ManagedUserStore(
                    store.lockId("code") ?: invalidResponse(),
                    store.storefrontText("title") ?: invalidResponse()
                ))
            }
        }
        // Duplicate codes are removed, keeping the first occurrence in server order.
        val seen = mutableSetOf<String>()
        return result.filter { seen.add(it.code) }
    }

    /**
     * Changes the caller's own role and store and returns a new Session built from the server's
     * reply.
     */
    suspend fun switchOwnRole(current: Session, role: String, storeCode: String?): Session {
        val profile = current.profile
        // Denied unless the caller can open role permissions and is not a platform root. The
        // target role must be known. A non-root caller may neither be a system analyst nor switch
        // to root or systemAnalyst. At least one of the culinary or chat sessions must exist.
        if (!profile.canOpenRolePermissions ||
            profile.isPlatformRoot ||
            role !in rolePermissionRoles ||
            (profile.role != "root" && (profile.role == "systemAnalyst" ||
                role in setOf("root", "systemAnalyst"))) ||
            (current.culinarySession == null && current.chatSession == null)
        ) throw AuthException(AuthFailure.AccessDenied)
        // request() adds the X-Chat-Session header for this route only. A null store is sent as
        // JSON null.
        val body = request(
            route = "users/switchOwnRole",
            body = JSONObject().put("role", role).put("storeCode", storeCode ?: JSONObject.NULL),
            current = current,
            httpMethod = "PUT",
            expectedStatus = 200
        ) as JSONObject
        // The user object is required. The admin check below expects adminFlag to be true after
        // the switch.
        val user = body.optJSONObject("user") ?: invalidResponse()
        val updated = parseProfile(user)
        // The server must return the same user with exactly the requested role and store.
        if (updated.id != profile.id || updated.username != profile.username ||
            updated.organization != profile.organization ||
            updated.role != role || updated.storeCode != storeCode ||
            updated.adminFlag != true
        ) invalidResponse()
        // Culinary and chat sessions come from the new response, so a session the server does not
        // return again is dropped. Branding and organization name are carried over.
        return Session(
            profile = updated,
            organizationName = current.organizationName,
            culinarySession = body.optionalText("culinary_session"),
            branding = current.branding.value,
            chatSession = readSignedChatSession(body),
            storeName = user.storefrontText("storeName")
        )
    }

    suspend fun saveManagedUser(current: Session, id: String?, draft: ManagedUserDraft) {
        // Creating uses POST and expects 201. Updating uses PUT on the validated id route and
        // expects 200. The username is sent in its organization-qualified form, and a blank email
        // becomes JSON null.
        val body = request(
            route = if (id == null) "users/create" else managedUserRoute("update", id),
            body = JSONObject()
                .put("username", draft.fullUsername(current.profile.organization))
                .put("fullName", draft.fullName.trim())
                .put("email", draft.email.trim().ifEmpty { null } ?: JSONObject.NULL)
                .put("role", draft.role)
                .put("storeCode", draft.storeCode ?: JSONObject.NULL)
                .put("isActive", draft.active)
                .put("fieldPermissions", JSONObject(draft.fields))
                .also { if (draft.password.isNotEmpty()) it.put("password", draft.password) },
            current = current,
            httpMethod = if (id == null) "POST" else "PUT",
            expectedStatus = if (id == null) 201 else 200
        ) as JSONObject
        // The response must carry an id, and on update it must be the same id.
        if (body.lockId("id") == null || id?.let { it != body.lockId("id") } == true) invalidResponse()
    }

    suspend fun deleteManagedUser(current: Session, id: String) {
        // Deleting one's own account is refused locally.
        if (id == current.profile.id) throw AuthException(AuthFailure.AccessDenied)
        // receiptOnly needs only success set to true. No data object is read.
        request(
            route = managedUserRoute("delete", id),
            current = current,
            receiptOnly = true,
            httpMethod = "DELETE",
            expectedStatus = 200
        )
    }

    // Only plain ids are accepted so they cannot change the route path.
    private fun managedUserRoute(
        action: String,
        id: String
    ): String {
        // For example, "u_12-x" is accepted, while "a/b" or "x?y" would change the route and are
        // refused.
        if (!id.matches(Regex("[A-Za-z0-9_-]+"))) invalidResponse()
        return "users/$action/$id"
    }

    /**
     * Decides whether the no-sales screens are denied, limited to assigned stores, or open across
     * the network.
     */
    suspend fun noSalesReadAccess(
        current: Session, requireConfirmation: Boolean = false
    ): NoSalesReadAccess {
        // A fixed access level from the profile skips the permission lookup entirely.
        current.profile.fixedNoSalesReadAccess()?.let { return it }
        val role = current.profile.permissionsRole
        // With requireConfirmation, a denied permissions route throws instead of falling back to
        // the defaults.
        val permissions = rolePermissions(current, requireConfirmation)
        val canViewReports = permissions.configuredPermission(role, "canViewReports")
        // Viewing other stores defaults to true when it is not configured.
        val canViewOtherStores = permissions.configuredPermission(role, "canViewOtherStores") ?: true
        // Only an explicit false for reports denies. A non-admin who may not view other stores
        // gets Assigned, and everyone else gets Network.
        return when {
            canViewReports == false ->
                NoSalesReadAccess.Denied
            !canViewOtherStores &&
                role != "admin" -> NoSalesReadAccess.Assigned
            else -> NoSalesReadAccess.Network
        }
    }

    internal suspend fun illiquidsRights(current: Session): IlliquidsRights {
        val profile = current.profile
        val role = profile.permissionsRole
        val configured = rolePermissions(current)
        val canViewOtherStores = configured.configuredPermission(
            role,
            "canViewOtherStores",
        ) ?: (role == "root" || profile.canViewArchiveByDefault)
        // Roles in this set execute and edit by default when nothing is configured.
        val managerRole = role in setOf("root", "director", "systemAnalyst", "manager", "admin", "seller", "warehouse")
        // Admins always see the archive, whatever is configured.
        val canViewArchive = canViewOtherStores || role == "admin"
        val canExecuteNoSales = configured.configuredPermission(
            role,
            "canExecuteNoSales",
        ) ?: managerRole
        // Editing the own store needs execute rights as well. For example, execute configured
        // false and edit configured true gives false.
        val canEditOwnStore = canExecuteNoSales && (configured.configuredPermission(
            role,
            "canEditOwnStore",
        ) ?: managerRole)
        return IlliquidsRights(
            canViewArchive,
            canEditOwnStore,
        )
    }

    internal suspend fun loadCulinaryAccess(current: Session): CulinaryAccess {
        val profile = current.profile
        // Organization and platform roots skip the lookup and get the root defaults.
        if (profile.isOrganizationRoot || profile.isPlatformRoot) {
            return CulinaryAccess.rootDefaults(profile.isOrganizationRoot)
        }
        // Without a culinary session no lookup is made. The same rootDefaults call is used with
        // the profile's organization-root flag, which is false here.
        if (current.culinarySession.isNullOrBlank()) {
            return CulinaryAccess.rootDefaults(profile.isOrganizationRoot)
        }
        // A null result, when nothing is configured or access is denied, leaves role null, so
        // every permission falls back to its default.
        val permissions = rolePermissions(current)
        val role = permissions?.optJSONObject(profile.permissionsRole)
        // Accepts booleans and the numbers 1 or 0. Any other value, including the strings "1" and
        // "0", uses the permission's default for the role.
        fun allowed(permission: RolePermission): Boolean {
            val value = role?.opt(permission.name)
            return when (value) {
                true, 1, 1L -> true
                false, 0, 0L -> false
                else -> permission.defaultFor(profile.permissionsRole)
            }
        }
        // The settings sections are filtered into a LinkedHashSet, which keeps their declared
        // order.
        return CulinaryAccess(
            allowed(RolePermission.canManageCulinarySettings),
            allowed(RolePermission.canViewCulinaryDishes),
            allowed(RolePermission.canViewCulinaryTrial),
            allowed(RolePermission.canEditCulinaryShipment),
            culinarySettingsSections
                .filterTo(linkedSetOf()) { section -> allowed(section) },
        )
    }

    /**
     * Loads the permissions object of the session's organization. Returns null when no
     * permissions are configured, or when access is denied and no confirmation is required.
     */
    private suspend fun rolePermissions(current: Session, requireConfirmation: Boolean = false): JSONObject? {
        // Only AccessDenied is swallowed, and only when confirmation is not required. Every other
        // failure propagates.
        val response = try {
            archivePermissions(current)
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.AccessDenied && !requireConfirmation) return null
            throw error
        }
        // A response scoped to another organization is denied.
        val responseOrg = response.storefrontText("org_code")
        if (responseOrg != null && responseOrg != current.profile.organization) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // An empty array means nothing is configured. Any other non-object value is invalid.
        val role = when (val value = response.opt("permissions")) {
            is JSONArray -> if (value.length() == 0) null else invalidResponse()
            is JSONObject -> value
            else -> invalidResponse()
        }
        return role
    }

    /**
     * Reads one flag for one role. Booleans and the numbers 1 or 0 count. Anything else, a missing
     * role or a null receiver gives null, which callers treat as "not configured".
     */
    private fun JSONObject?.configuredPermissionApplies(key: String, role: String?): Boolean? {
        val value = this?.optJSONObject(role)?.opt(key)
        return when (value) {
            true, 1, 1L -> true
            false, 0, 0L -> false
            else -> null
        }
    }

    // A systemAnalyst without its own setting falls back to the director's setting.
    private fun JSONObject?.configuredPermission(role: String?, key: String): Boolean? =
        configuredPermissionApplies(key, role) ?: run {
            // For example, a system analyst with no key of its own and a director value of true
            // gets true.
            if (role == "systemAnalyst") {
                configuredPermissionApplies(key, "director")
            } else {
                null
            }
        }

    suspend fun archiveStores(current: Session): JSONObject =
        request("archive/stores", null, current)

    /**
     * The text from filters.query() is appended to the route unchanged and forms part of the query
     * string.
     */
    suspend fun archiveList(current: Session, filters: ArchiveFilters): JSONObject =
        request(
            "archive/list${filters.query()}",
            null,
            current,
            4194304,
        )

    /**
     * Responses may reach 4 MiB.
     */
    suspend fun archiveDates(current: Session): JSONObject =
        request("archive/dates", null, current, 4194304)

    suspend fun archiveReportOccurrences(
        current: Session,
        from: String,
        through: String,
        store: String?,
    ): JSONObject {
        // Dates and the optional store go through archiveEncode before being joined into the
        // query.
        val part = "date_from=${archiveEncode(from)}&date_to=${archiveEncode(through)}"
            .plus(store?.let { "&store_code=${archiveEncode(it)}" }.orEmpty())
        return request(
            "reportdates/list&$part",
            null,
            current,
            8388608,
        )
    }

    suspend fun archiveReportPosition(
        current: Session,
        kind: String,
        day: String,
        store: String,
        article: String,
    ): JSONObject? {
        val encodedDay = archiveEncode(day)
        // Asks for one report kind on a single day, with the same date as both bounds, filtered to
        // one store and product.
        val path = "reportdates/list&report_kind=$kind&report_date=$encodedDay&date_from=$encodedDay" +
            "&date_to=$encodedDay&store_code=${
                archiveEncode(store)
            }&product_id=${
                archiveEncode(article)
            }"
        // An InvalidResponse from the request reads as "no position" and returns null. Every other
        // failure is rethrown.
        val response = try {
            request(
                path,
                null,
                current,
                8388608,
            )
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.InvalidResponse) {
                return null
            } else {
                throw error
            }
        }
        // A missing position key returns null. An explicit null position returns the response
        // without validation.
        if (!response.has("position")) {
            return null
        }
        // The store code is compared ignoring case. org_code is checked only when the position
        // carries one.
        if (!response.isNull("position")) {
            val position = response.optJSONObject("position") ?: invalidResponse()
            // The returned position must belong to the requested product, day, store and organization.
            if (position.opt("product_id") != article ||
                position.opt("report_date") != day ||
                !position.optString("store_code").equals(store, ignoreCase = true) ||
                position.has("org_code") && position.opt("org_code") != current.profile.organization
            ) {
                invalidResponse()
            }
        }
        return response
    }

    suspend fun archiveReportsPage(
        current: Session,
        from: String,
        to: String,
        page: Int,
        store: String? = null,
    ): JSONObject {
        // Pages hold 100 rows. Note that this route's store parameter is named "store", not
        // "store_code".
        val range = "&date_from=${archiveEncode(from)}&date_to=${archiveEncode(to)}"
        val storePart = store?.let { "&store=${archiveEncode(it)}" }
        return request(
            "archive/list&page=$page&per_page=100$range${storePart.orEmpty()}",
            null,
            current,
            4194304,
        )
    }

    /**
     * Detail responses may reach 24 MiB, the largest cap in this class.
     */
    suspend fun archiveDetails(current: Session, file: String): JSONObject =
        request("archive/view&file=${archiveEncode(file)}", null, current, 25165824)

    /**
     * Photo lookups by article may reach 4 MiB.
     */
    suspend fun archiveProductPhotos(current: Session, article: String): JSONObject =
        request("archive/searchByArticle&article=${archiveEncode(article)}", null, current, 4194304)

    /**
     * The store filter is optional and uses the "store" parameter name.
     */
    suspend fun archiveProductRows(current: Session, article: String, store: String?): JSONObject {
        val storePart = store?.let { "&store=${archiveEncode(it)}" }.orEmpty()
        return request(
            "archive/searchRows&article=${archiveEncode(article)}$storePart",
            null,
            current,
            4194304,
        )
    }

    suspend fun noSalesArchivedDays(current: Session): Map<String, List<NoSalesArchivedDay>> {
        // Needs the profile's right to view other stores' no-sales data.
        if (!current.profile.canViewOtherStoresNoSales) throw AuthException(AuthFailure.AccessDenied)
        // Responses may reach 4 MiB. An org_code naming another organization is denied.
        val response = request("archive/speedSessions", null, current, 4 * 1024 * 1024)
        if (response.has("org_code") && response.opt("org_code") != current.profile.organization) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // No by_store object gives an empty map.
        val source = response.optJSONObject("by_store") ?: return emptyMap()
        val result = linkedMapOf<String, List<NoSalesArchivedDay>>()
        val storeCodes = source.keys()
        while (storeCodes.hasNext()) {
            val storeCode = storeCodes.next()
            val rows = source.optJSONArray(storeCode) ?: continue
            // Rows are skipped, not rejected, when they are not objects, have a blank day, or have
            // a check count of zero or less. A missing count reads as 0.
            val days = (0 until rows.length()).mapNotNull { index ->
                val row = rows.optJSONObject(index) ?: return@mapNotNull null
                val day = row.optString("day").trim()
                val count = row.optInt("check_count")
                if (day.isEmpty() || count <= 0) return@mapNotNull null
                NoSalesArchivedDay(day, count, row.optString("time_min"), row.optString("time_max"))
            }
            // Stores left with no days are omitted. The rest keep the order in which keys()
            // returns them.
            if (days.isNotEmpty()) result[storeCode] = days
        }
        return result
    }

    /**
     * Responses may reach 8 MiB.
     */
    suspend fun storefrontList(current: Session, store: String): JSONObject =
        request(
            "storefront/list&store_code=" + URLEncoder.encode(store, "UTF-8"),
            null,
            current,
            8 * 1024 * 1024
        )

    suspend fun saveStorefrontDirectoryEntry(
        current: Session,
        store: String,
        entry: StorefrontEntry
    ) {
        // Needs both the loopback fixture and the storefront management right.
        if (!isLoopbackFixture() || !current.profile.canManageStorefronts) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val response = request(
            "storefront/save",
            entry.directoryRow(store),
            current
        )
        // The echoed id is compared as a JSON value, so it has to equal entry.id in type as well
        // as content.
        if (response.opt("id") != entry.id) invalidResponse()
    }

    suspend fun deleteStorefrontDirectoryEntry(
        current: Session,
        store: String,
        entry: StorefrontEntry
    ) {
        if (!isLoopbackFixture() || !current.profile.canManageStorefronts) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val response = request(
            "storefront/delete",
            JSONObject()
                .put("id", entry.id)
                .put("store_code", store)
                .put("name", entry.name),
            current
        )
        // Deletion needs the same echo as saving.
        if (response.opt("id") != entry.id) invalidResponse()
    }

    /**
     * history selects the history route, otherwise the latest report. Both take store and
     * storefront ids.
     */
    suspend fun storefrontReport(
        current: Session,
        store: String,
        front: String,
        history: Boolean = false
    ): JSONObject =
        request(
            (if (history) "storefrontReport/history" else "storefrontReport/latest") +
                "&store_code=" +
                URLEncoder.encode(store, "UTF-8") +
                "&storefront_id=" +
                URLEncoder.encode(front, "UTF-8"),
            null,
            current,
            8 * 1024 * 1024
        )

    suspend fun queueStorefrontPriceTag(current: Session, payload: JSONObject) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        // Only a success receipt is required.
        request("pricetag/queue", payload, current, receiptOnly = true)
    }

    /**
     * Builds its own multipart body rather than using writeMultipart, and posts it to the
     * REST-style tasks path on the base URL.
     */
    suspend fun createStorefrontTask(
        current: Session,
        store: StorefrontStore,
        element: StorefrontMapElement,
        linkedId: String?,
        notes: String,
        deadline: String?
    ) = withContext(Dispatchers.IO) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val profile = current.profile
        // Without a linked id, a product id is made from the store code and the element's number,
        // or its name. For example, store "S1" and number 7 give "sf_S1_7".
        val productId = linkedId ?: "sf_${store.code}_${(element.number ?: element.name)}"
        // stores, users and articles are sent as JSON array text inside form fields. The caller is
        // both creator and executor.
        val fields = linkedMapOf(
            "created_by" to profile.id,
            "created_by_name" to profile.fullName,
            "stores" to JSONArray(listOf(store.code)).toString(),
            "users" to JSONArray(listOf(profile.id)).toString(),
            "articles" to JSONArray(listOf(productId)).toString(),
            "title" to "Витрина ${element.title}",
            "quantity" to "1",
            "store_code" to store.code,
            "store_name" to store.title,
            "product_id" to productId,
            "product_name" to element.title,
            "executor_id" to profile.id,
            "executor_name" to profile.fullName
        )
        if (notes.isNotBlank()) fields["notes"] = notes.trim()
        deadline?.let { fields["deadline"] = it }
        // The boundary is random for each request.
        val boundary = "aa-native-${UUID.randomUUID()}"
        val bodyText = buildString {
            fields.forEach { (name, value) ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--").append(boundary).append("--\r\n")
        }.toByteArray(Charsets.UTF_8)
        val connection = open(URL("${baseUrl.trimEnd('/')}/api/tasks"), current)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The exact byte count is known in advance, so the body streams with a fixed length.
            connection.setFixedLengthStreamingMode(bodyText.size)
            connection.outputStream.use { it.write(bodyText) }
            // Only 200 is a success here, not 201. The receipt must contain a task object with an
            // id.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val envelope = parseEnvelope(connection, 32768, receiptOnly = true)
                    val task = envelope.optJSONObject("task")
                    if (task?.storefrontText("id") == null) invalidResponse()
                }
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN ->
                    throw AuthException(AuthFailure.AccessDenied)
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
        } catch (error: IOException) {
            // The AuthExceptions thrown inside the try are not IOExceptions, so they pass through
            // unchanged.
            throw AuthException(AuthFailure.Unavailable)
        } catch (error: JSONException) {
            invalidResponse()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The caller's own tasks, first page, up to 200 per page.
     */
    suspend fun assignedStoreTasks(current: Session): JSONObject =
        fixtureCall("/api/tasks?executor_id=${URLEncoder.encode(current.profile.id, "UTF-8")}&page=1&per_page=200", current)

    /**
     * The id is validated by taskPath, and the task object is required.
     */
    suspend fun assignedStoreTask(current: Session, id: String): JSONObject =
        fixtureCall(taskPath(id), current).optJSONObject("task") ?: invalidResponse()

    /**
     * Executors are filtered to the caller's organization by taskCreationExecutors.
     */
    suspend fun taskExecutors(current: Session): List<TaskExecutor> {
        val users = fixtureCall("/api/users", current).optJSONArray("users") ?: invalidResponse()
        return users.taskCreationExecutors(current.profile.organization)
    }

    // Only available against the loopback fixture; a missing or malformed
    // store list fails the whole request.
    suspend fun taskCreationStores(current: Session): List<StoreSnapshot> {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        // Unlike fixtureCall, this goes through the index.php route.
        val stores = request("stores/index", current = current).optJSONArray("stores") ?: invalidResponse()
        return stores.taskCreationStores(baseUrl.trimEnd('/'), current.profile)
    }

    suspend fun noteDirectory(current: Session): NoteDirectory {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        // Repeats the loopback check through taskCreationStores. The third list of the directory
        // starts empty.
        val stores = taskCreationStores(current)
        val users = request("users/index", current = current).optJSONArray("users") ?: invalidResponse()
        return NoteDirectory(stores, users.noteRecipients(current.profile, stores), emptyList())
    }

    suspend fun legacyNoteFrequentRecipients(current: Session): List<String> {
        // Any AuthException gives an empty result instead of a failure.
        val ranked = try {
            val path = "/api/notes/frequent-recipients?sender_id=" +
                URLEncoder.encode(current.profile.id, "UTF-8") + "&limit=3"
            fixtureCall(path, current).optJSONArray("recipients")
        } catch (ignored: AuthException) {
            null
        }
        // At most three entries are read. Entries without a recipient_id are skipped through
        // continue, and repeated ids are removed.
        val ids = buildList {
            for (index in 0 until minOf(ranked?.length() ?: 0, 3))
                add(ranked?.optJSONObject(index)?.lockId("recipient_id") ?: continue)
        }.distinct()
        return ids
    }

    // Only available against the loopback fixture. The created note must echo
    // the caller's id and organization, the uploaded photo count and the voice
    // upload with its duration; anything else is treated as an invalid response.
    suspend fun createNote(
        current: Session,
        form: NoteCreation,
        directory: NoteDirectory,
        authorStore: String,
        product: NoteProduct,
        snapshot: String,
        audio: File?,
    ): String {
        if (!isLoopbackFixture())
            throw AuthException(AuthFailure.AccessDenied)
        // Photos are validated before anything is sent.
        val photos = notePhotoUploads(form.photos)
        // A voice entry in the form and an audio file must be present together or absent together.
        if ((form.voice == null) != (audio == null)) invalidResponse()
        val voice = noteAudioUpload(audio)
        val fields = form.fields(current.profile, authorStore, product, snapshot, directory)
        // Passing a write lambda makes fixtureCall send the multipart body as a POST.
        val response = fixtureCall("/api/notes/", current) {
            writeMultipart(it, fields, photos + listOfNotNull(voice))
        }
        val note = response.optJSONObject("note") ?: invalidResponse()
        val id = note.storefrontText("id") ?: invalidResponse()
        // The note must carry the caller's id and organization, with the same number of photo URLs
        // as photos uploaded.
        if (note.storefrontText("author_id") != current.profile.id ||
            note.storefrontText("org_code") != current.profile.organization ||
            note.optJSONArray("photo_urls")?.length() != photos.size
        ) invalidResponse()
        if ((note.storefrontText("audio_url") != null) != (voice != null)) invalidResponse()
        // Durations are compared exactly as doubles. A missing value reads as NaN and never
        // matches.
        if (voice != null && note.optDouble("audio_duration") != form.voice?.duration) invalidResponse()
        return id
    }

    internal fun notePhotoUploads(photos: List<ArchiveOutput>): List<FormUpload> {
        if (photos.size > NOTE_PHOTO_LIMIT) invalidResponse()
        // Photos are named photo-0, photo-1 and so on, with the extension taken from the MIME
        // type. Any other type is refused.
        return photos.mapIndexed { index, photo ->
            val extension = when (photo.mime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> invalidResponse()
            }
            // Each photo must be between 32 bytes and 20 MiB.
            val length = photo.file.length()
            // The upper bound is exclusive, so 20,971,520 bytes is the largest size accepted.
            if (length !in 32L until 20_971_521L) invalidResponse()
            FormUpload(photo.file, "photo-$index.$extension", photo.mime, "photos")
        }
    }

    internal suspend fun createNoteComment(
        current: Session,
        note: String,
        text: String,
        photos: List<ArchiveOutput>,
        audio: File?,
        duration: Double?,
        operation: UUID,
    ): NoteComment {
        // The note id must be 1 to 96 plain characters. The comment must carry text, a photo or
        // audio, with text of at most 16,384 characters. Audio and duration must come together,
        // and the duration must be finite and not negative.
        if (!Regex("[A-Za-z0-9_-]{1,96}").matches(note) ||
            (text.isBlank() && photos.isEmpty() && audio == null) ||
            text.length > 16_384 ||
            (audio == null) != (duration == null) ||
            duration?.let { !it.isFinite() || it < 0.0 } == true
        ) invalidResponse()
        val profile = current.profile
        // The store field falls back to empty text, and the product fields are always empty. A
        // duration of 3.5 is sent as "3.5". The operation id identifies this attempt and must come
        // back in the reply.
        val fields = linkedMapOf(
            "author_id" to profile.id,
            "author_name" to profile.fullName,
            "author_store_name" to (profile.storeCode ?: ""),
            "text" to text,
            "product_id" to "",
            "product_name" to "",
            "audio_duration" to (duration?.toString() ?: ""),
            "operation_id" to operation.toString(),
        )
        // Photo and audio checks both run before the request is made.
        val files = notePhotoUploads(photos) + listOfNotNull(noteAudioUpload(audio))
        val json = fixtureCall("/api/notes/$note/comments", current) { connection ->
            writeMultipart(connection, fields, files)
        }
        val root = json.optJSONObject("comment") ?: invalidResponse()
        // A comment that cannot be read for this organization and note is invalid.
        val comment = NoteComment.read(root, profile.organization, note) ?: invalidResponse()
        // Blank text expects a null text back. Photo count, audio presence, duration and operation
        // id must all match what was sent.
        if (
            comment.author != profile.id ||
            comment.text != text.ifBlank { null } ||
            comment.media.photos.size != photos.size ||
            root.optString("operation_id") != operation.toString() ||
            (comment.media.audio != null) != (audio != null) ||
            comment.media.seconds != duration
        ) invalidResponse()
        return comment
    }

    // Accepts a recording of 32 bytes up to 20 MiB inclusive.
    internal fun noteAudioUpload(file: File?): FormUpload? = file?.let {
        val length = it.length()
        // A path that is not a regular file is refused, as is any length outside the range.
        if (!it.isFile || length < 32L || length > 20L * 1024L * 1024L) {
            invalidResponse()
        }
        FormUpload(it, "voice.m4a", "audio/mp4", "audio")
    }

    suspend fun createStoreTask(
        current: Session,
        form: StoreTaskCreation,
        images: List<File>,
    ): AssignedStoreTask {
        // A form that cannot produce a payload is refused.
        val fields = form.payload(current) ?: invalidResponse()
        // The image count must match the form's photo list and stay within the task-creation
        // limit. writeTaskMultipart caps it at ten as well.
        if (images.size != form.photos.size || images.size > taskCreationPhotoLimit) invalidResponse()
        val json = fixtureCall("/api/tasks", current) { writeTaskMultipart(it, fields, images) }
        val root = json.optJSONObject("task") ?: invalidResponse()
        val task = AssignedStoreTask.fromWire(root)
        // The task must be created by the caller in the caller's organization, listing exactly the
        // chosen store, product and executor.
        if (root.optString("created_by") != current.profile.id ||
            root.optString("org_code") != current.profile.organization ||
            task.stores != listOf(form.store?.code) ||
            task.articles != listOf(form.product?.id) ||
            task.executors != listOf(form.executor?.id)
        ) invalidResponse()
        return task
    }

    suspend fun submitStoreTaskReport(
        current: Session,
        id: String,
        store: String,
        articles: List<String>,
        images: List<File>,
        existing: Boolean,
        operation: String,
    ): JSONObject {
        // Completed articles travel as JSON array text.
        val fields = linkedMapOf(
            "user_id" to current.profile.id,
            "store_code" to store,
            "completed_articles" to JSONArray(articles).toString(),
            "operation_id" to operation,
        ).also {
            // update_report is sent only when replacing an existing report.
            if (existing) it["update_report"] = "1"
        }
        // The report is posted under the validated task path. The updated task object is required.
        return fixtureCall("${taskPath(id)}/report", current) {
            writeTaskMultipart(it, fields, images)
        }.optJSONObject("task") ?: invalidResponse()
    }

    private fun taskPath(id: String): String {
        // Ids of 1 to 96 letters, digits, underscores or hyphens are accepted. Anything else could
        // change the path.
        if (!Regex("[A-Za-z0-9_-]{1,96}").matches(id)) invalidResponse()
        return "/api/tasks/$id"
    }

    /**
     * Without write the call is a GET. With write, the lambda sets the method and body before the
     * status is read.
     */
    private suspend fun fixtureCall(
        path: String,
        current: Session,
        write: (suspend (HttpURLConnection) -> Unit)? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        // path is appended to baseUrl as configured, so it has to begin with a slash.
        val connection = open(URL("${baseUrl.trimEnd(*charArrayOf())}$path"), current)
        try {
            connection.setRequestProperty("Accept", "application/json")
            write?.invoke(connection)
            // 200 and 201 return the whole envelope, up to 4 MiB. 404 is treated like 401 and 403,
            // as AccessDenied.
            when (connection.responseCode) {
                200, 201 -> parseEnvelope(connection, maxChars = 4_194_304, receiptOnly = true)
                401, 403, 404 -> throw AuthException(AuthFailure.AccessDenied)
                409 -> throw AuthException(AuthFailure.Conflict)
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
        } catch (error: JSONException) {
            invalidResponse()
        } catch (error: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } finally {
            connection.disconnect()
        }
    }

    // Accepts at most ten UUID-named JPEGs of 32 bytes to 10 MiB each.
    private suspend fun writeTaskMultipart(
        connection: HttpURLConnection,
        fields: Map<String, String>,
        images: List<File>,
    ) {
        if (images.size > 10) invalidResponse()
        val uploads = images.map { file ->
            val length = file.length()
            // The file has to be 32 bytes to 10 MiB and named as 36 lowercase hex or hyphen
            // characters plus ".jpg". It is uploaded under that same name.
            if (length in 32L..10_485_760L && Regex("[0-9a-f-]{36}\\.jpg").matches(file.name)) {
                FormUpload(file, file.name, "image/jpeg", "photos")
            } else {
                invalidResponse()
            }
        }
        writeMultipart(connection, fields, uploads)
    }

    /**
     * Writes all text fields, then each file part, as one POST with a precomputed length. Callers
     * set Accept and any other headers.
     */
    internal suspend fun writeMultipart(
        connection: HttpURLConnection,
        fields: Map<String, String>,
        files: List<FormUpload>,
    ) {
        // Any field over 262,144 characters is refused before anything is written.
        if (fields.values.any { it.length > 262_144 }) invalidResponse()
        val boundary = "FormBoundary-${UUID.randomUUID()}"
        val head = StringBuilder()
        for ((name, value) in fields) {
            head.append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        val headBytes = head.toString().encodeToByteArray()
        // Destructures FormUpload in declaration order: file, upload file name, content type, form
        // field name.
        val parts = files.map { (file, fileName, contentType, field) ->
            if (!file.isFile) invalidResponse()
            val header = ("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$fileName\"" +
                "\r\nContent-Type: $contentType\r\n\r\n").encodeToByteArray()
            Triple(file, file.length(), header)
        }
        val lineBreak = "\r\n".encodeToByteArray()
        val tail = "--$boundary--\r\n".encodeToByteArray()
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.readTimeout = 30_000
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val fixedLength = (headBytes.size + tail.size).toLong()
        // Each file's length is measured here, so a file must not change size before it is copied.
        // For example, a 250-byte head and tail plus one 1000-byte file with a 120-byte header and
        // a 2-byte line break give 1372 bytes.
        val partsLength = parts.sumOf { (_, length, header) -> length + header.size + lineBreak.size }
        connection.setFixedLengthStreamingMode(fixedLength + partsLength)
        connection.outputStream.use { stream ->
            stream.write(headBytes)
            for ((file, _, header) in parts) {
                // Cancellation is checked before each file, so a cancelled upload stops at a file
                // boundary.
                coroutineContext.ensureActive()
                stream.write(header)
                FileInputStream(file).use { it.copyTo(stream) }
                stream.write(lineBreak)
            }
            stream.write(tail)
        }
    }

    /**
     * Responses may reach 8 MiB.
     */
    suspend fun kitchenPlan(current: Session, day: String): JSONObject = request(
        "culinary/kitchen&target_date=${URLEncoder.encode(day, "UTF-8")}",
        current = current,
        maxChars = 8_388_608,
    )

    /**
     * Asks for one product's order history within a control period of the day.
     */
    internal suspend fun kitchenOrderHistory(
        current: Session,
        day: String,
        period: KitchenPeriod,
        product: String,
    ): JSONObject = request(
        "culinary/kitchen&target_date=${archiveEncode(day)}&control_slot=${period.wire}" +
            "&history_product=${archiveEncode(product)}",
        current = current,
        maxChars = 8_388_608,
    )

    suspend fun kitchenHomePending(current: Session): Int {
        val payload = request("culinary/kitchenWeights", current = current)
        payload.verifyKitchenHomeScope(current.profile.organization)
        // A missing or non-numeric count gives 0, a negative count is clamped to 0, and a fraction
        // is truncated. For example, 2.7 gives 2.
        return (payload.opt("pending_count") as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
    }

    /**
     * Decoding receives the organization so the payload can be checked against it.
     */
    internal suspend fun kitchenHomeShipments(current: Session): KitchenHomeShipments {
        val payload = request("culinary/shipments", current = current)
        return KitchenHomeShipments.decode(payload, current.profile.organization)
    }

    /**
     * Weight history for one day, up to 8 MiB.
     */
    suspend fun kitchenWeightHistory(current: Session, day: String): JSONObject = request(
        "culinary/kitchenWeights&target_date=${URLEncoder.encode(day, "UTF-8")}",
        current = current,
        maxChars = 8_388_608,
    )

    fun canSubmitKitchenWeight(current: Session): Boolean {
        if (isLoopbackFixture()) return true
        // Outside the loopback fixture, all of these must hold: the base URL matches exactly as
        // configured, the organization is "nash", the role is one of the four kitchen roles, and a
        // culinary session is present.
        return baseUrl.trimEnd(*charArrayOf()) == "https://kitchen-api.example" &&
            current.profile.organization == "nash" &&
            current.profile.role in setOf("root", "systemAnalyst", "chef", "sousChef") &&
            !current.culinarySession.isNullOrBlank()
    }

    /**
     * Posts the weight change only after the same check.
     */
    suspend fun changeKitchenWeight(
        current: Session,
        change: KitchenWeightRequest,
    ): JSONObject {
        if (!canSubmitKitchenWeight(current)) throw AuthException(AuthFailure.AccessDenied)
        return request(
            "culinary/kitchenWeights",
            body = change.payload(),
            current = current,
        )
    }

    internal suspend fun submitCulinaryPreorder(
        current: Session,
        order: CulinaryPreorderSubmission,
    ): JSONObject {
        if (!canSubmitCulinaryPreorders(current)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // With a body on culinary/preorders, request() turns a 400 into PreorderRejected carrying
        // the server's message.
        return request("culinary/preorders", body = order.payload(), current = current)
    }

    suspend fun submitCulinary(
        current: Session,
        submission: CulinarySubmission,
    ): JSONObject {
        if (!canSubmitCulinaryReport(current)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // A 422 on culinary/save comes back as ConfirmCulinaryStock.
        return request("culinary/save", body = submission.payload(), current = current)
    }

    /**
     * The draft's identifying fields and operation id go with the photo. uploadJpeg limits each to
     * 64 characters.
     */
    suspend fun uploadCulinaryPhoto(
        current: Session,
        draft: CulinaryDraft,
        image: File,
    ): String = uploadJpeg(
        route = "culinary/photo",
        current = current,
        image = image,
        fields = mapOf(
            "report_date" to draft.day,
            "store_code" to draft.store,
            "product_id" to draft.product,
            "slot" to draft.slot,
            "operation_id" to draft.operation,
        ),
    )

    /**
     * The returned URL must map to a storefront media path. This route is not in uploadJpeg's
     * list, so outside the loopback fixture it is denied.
     */
    suspend fun uploadStorefrontPhoto(current: Session, reportId: String, image: File): String =
        storefrontMediaPath(
            baseUrl,
            uploadJpeg(
                route = "storefrontReport/photoUpload",
                current = current,
                image = image,
                fields = mapOf("record_id" to reportId)
            )
        ) ?: invalidResponse()

    private suspend fun uploadJpeg(
        route: String,
        current: Session,
        image: File,
        fields: Map<String, String>,
        partName: String = "photo",
        recordScopedNoSales: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        // Outside the loopback fixture each route has its own permission, and any route not listed
        // is denied.
        if (!isLoopbackFixture()) {
            val authorized = when (route) {
                "culinary/photo" -> canSubmitCulinaryReport(current)
                "illiquids/photo" -> canSubmitIlliquids(current)
                "noSalesPhoto/upload" -> recordScopedNoSales
                else -> false
            }
            if (!authorized) throw AuthException(AuthFailure.AccessDenied)
        }
        val length = image.length()
        // The image must be a regular file of 32 bytes to 10 MiB.
        if (!image.isFile || length !in 32..10_485_760) invalidResponse()
        val boundary = "UploadBoundary-${UUID.randomUUID()}"
        // Values must be non-blank, free of ISO control characters (which keeps CR and LF out of
        // the multipart text), and at most 64 characters, or 255 for a no-sales record id.
        val invalidField = fields.any { (name, value) ->
            val maxLength = if (route == "noSalesPhoto/upload" && name == "record_id") 255 else 64
            value.isBlank() || value.length > maxLength || value.any { Character.isISOControl(it) }
        }
        if (invalidField) invalidResponse()
        // The header holds every text field, then the opening of the file part, whose filename is
        // always "capture.jpg".
        val header = buildString {
            fields.forEach { (name, value) ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"").append(partName).append("\"; filename=\"capture.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }.toByteArray()
        // The footer starts with the line break that ends the image part.
        val footer = "\r\n--$boundary--\r\n".toByteArray()
        val connection = open(route, current)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // For example, a 300-byte header, a 50,000-byte image and a 40-byte footer give 50,340
            // bytes.
            connection.setFixedLengthStreamingMode(header.size + length + footer.size)
            connection.outputStream.use { output ->
                output.write(header)
                image.inputStream().use { it.copyTo(output) }
                output.write(footer)
            }
            // After a 200 or 201, the data object must contain photo_url as a string, within 16
            // KiB.
            when (connection.responseCode) {
                200, 201 -> Unit
                401, 403, 404 -> throw AuthException(AuthFailure.AccessDenied)
                409 -> throw AuthException(AuthFailure.Conflict)
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
            (parseEnvelope(connection, 16_384).opt("photo_url") as? String) ?: invalidResponse()
        } catch (_: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } catch (_: JSONException) {
            invalidResponse()
        } finally {
            connection.disconnect()
        }
    }

    suspend fun downloadCulinaryPhoto(current: Session, address: String, destination: File) {
        // The address has to resolve to a culinary media path for the caller's organization.
        val path = culinaryMediaPath(baseUrl, current.profile.organization, address) ?: invalidResponse()
        withContext(Dispatchers.IO) {
            val base = URL(baseUrl)
            // Only protocol, host and port are taken from the base URL and combined with the
            // checked path, so the request stays on the configured host.
            val connection = open(URL(base.protocol, base.host, base.port, path), current)
            downloadResource(
                connection,
                destination,
                "image/webp,image/jpeg",
                12 * 1024 * 1024
            )
        }
    }

    suspend fun downloadIlliquidsPhoto(
        current: Session,
        check: IlliquidsCheck,
        destination: File
    ) {
        withContext(Dispatchers.IO) {
            // The path is derived from the check and the organization. Its extension chooses
            // between JPEG and WebP.
            val path = illiquidsMediaPath(baseUrl, current.profile.organization, check)
                ?: invalidResponse()
            val base = URL(baseUrl)
            val endpoint = URL(base.protocol, base.host, base.port, path)
            val contentType = if (path.endsWith(".jpg")) "image/jpeg" else "image/webp"
            // Opened with no session and as a public photo, so neither identity headers nor
            // X-Org-Code are sent.
            downloadResource(
                open(endpoint, null, true),
                destination,
                contentType,
                12 * 1024 * 1024
            )
        }
    }

    /**
     * Moves to the IO dispatcher and passes every argument through to
     * downloadVerifiedNoteMediaWork.
     */
    suspend fun downloadVerifiedNoteMedia(
        current: Session,
        note: String,
        comment: String,
        reference: String,
        voice: Boolean,
        destination: File
    ) {
        withContext(Dispatchers.IO) {
            downloadVerifiedNoteMediaWork(
                current = current,
                note = note,
                comment = comment,
                reference = reference,
                voice = voice,
                destination = destination
            )
        }
    }

    // Suspending downloads that fetch photos, media, workbooks and thumbnails from the server
    // and save them to a file.
    private companion object {
        /**
         * Size caps for the downloads below: 10 MiB for task photos, 20 MiB for storefront and
         * note media, 40 MiB for workbooks. The media type is the one used for .xlsx workbooks.
         */
        const val PHOTO_BYTES = 10 * 1024 * 1024
        const val MEDIA_BYTES = 20 * 1024 * 1024
        const val TASK_REPORT_WORKBOOK_BYTES = 40 * 1024 * 1024
        const val SPREADSHEET_MEDIA_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }

    suspend fun downloadTaskReportPhoto(current: Session, path: String, destination: File) = withContext(Dispatchers.IO) {
        // Task report photos are only served by the loopback fixture.
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val base = URL(baseUrl)
        // The given path is used as-is on the base host.
        val connection = open(URL(base.protocol, base.host, base.port, path), current)
        downloadResource(connection, destination, "image/jpeg", PHOTO_BYTES)
    }

    suspend fun downloadStorefrontPhoto(current: Session, address: String, destination: File) = withContext(Dispatchers.IO) {
        // An exact storefront path is fetched directly. Anything else must parse as an
        // archive-served photo source, or the request is invalid.
        val exactPath = storefrontMediaPath(baseUrl, address)
        if (exactPath == null) {
            val source = ArchivePhotoSource.parse(address)?.takeIf(
                ArchivePhotoSource::throughArchive
            ) ?: invalidResponse()
            downloadArchivePhoto(source, current, destination)
            return@withContext
        }
        val base = URL(baseUrl)
        // Opened without a session, so no identity headers are sent.
        val connection = open(
            URL(base.protocol, base.host, base.port, exactPath),
            current = null,
        )
        downloadResource(connection, destination, "image/jpeg", MEDIA_BYTES)
    }

    suspend fun downloadStorefrontMapThumbnail(current: Session, address: String, destination: File) = withContext(Dispatchers.IO) {
        val path = storefrontMediaPath(baseUrl, address)
        // The image address is either the exact storefront path on the base host or the archive
        // photo route wrapping the source URI.
        val absolute = path?.let { exact ->
            val base = URL(baseUrl)
            URL(base.protocol, base.host, base.port, exact).toExternalForm()
        } ?: ArchivePhotoSource.parse(address)
            ?.takeIf(ArchivePhotoSource::throughArchive)
            ?.let { source -> "${baseUrl.trimEnd('/')}/index.php?route=archive/photo&url=${archiveEncode(source.uri.toASCIIString())}" }
            ?: invalidResponse()
        // The absolute address is encoded once more as the thumbnail's url parameter and scaled to
        // 216 by 288.
        val route = "noSalesPhoto/thumbnail&url=${archiveEncode(absolute)}&w=216&h=288"
        downloadResource(open(route, current), destination, "image/*", 4 * 1024 * 1024)
    }

    internal suspend fun downloadCatalogPhotoThumbnail(
        current: Session,
        source: ArchivePhotoSource,
        destination: File,
        edge: Int = 360,
        height: Int = edge,
    ) = withContext(Dispatchers.IO) {
        // height defaults to edge, so one argument gives a square thumbnail, for example 360 by
        // 360.
        val absolute = "${baseUrl.trimEnd('/')}/index.php?route=archive/photo&url=${archiveEncode(source.uri.toASCIIString())}"
        val route = "noSalesPhoto/thumbnail&url=${archiveEncode(absolute)}&w=$edge&h=$height"
        downloadResource(open(route, current), destination, "image/*", 4 * 1024 * 1024)
    }

    /**
     * The path is used on the base host. The workbook may be up to 40 MiB.
     */
    suspend fun downloadArchivedWorkbook(current: Session, path: String, destination: File) = withContext(Dispatchers.IO) {
        val base = URL(baseUrl)
        val connection = open(URL(base.protocol, base.host, base.port, path), current)
        downloadResource(connection, destination, SPREADSHEET_MEDIA_TYPE, TASK_REPORT_WORKBOOK_BYTES)
    }

    suspend fun downloadNoteMedia(
        current: Session,
        note: String,
        path: String,
        voice: Boolean,
        destination: File,
    ) = withContext(Dispatchers.IO) {
        // Note media is only served by the loopback fixture and only for well-formed note ids.
        if (!(isLoopbackFixture() && Regex("[A-Za-z0-9_-]{1,96}").matches(note))) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // The path must resolve to a note media path of the matching kind.
        val relative = noteMediaPath(baseUrl, path, voice) ?: invalidResponse()
        val base = URL(baseUrl)
        // The note id goes in the X-Notes-Note header. Voice files are requested as audio/mp4,
        // photos as any image type.
        val connection = open(URL(base.protocol, base.host, base.port, relative), current)
            .apply { setRequestProperty("X-Notes-Note", note) }
        downloadResource(connection, destination, if (voice) "audio/mp4" else "image/*", MEDIA_BYTES)
    }

    /**
     * Takes ownership of the connection and always disconnects it. This method does not delete
     * destination when it fails.
     */
    internal suspend fun downloadResource(
        connection: HttpURLConnection,
        destination: File,
        accept: String,
        maxBytes: Int,
        progress: ((Float?) -> Unit)? = null,
    ) {
        try {
            connection.setRequestProperty("Accept", accept)
            // Any status other than 200 reads as Unavailable.
            if (connection.responseCode != 200) throw AuthException(AuthFailure.Unavailable)
            // contentLength is -1 when the server sends no length.
            val expected = connection.contentLength
            // A declared size above the cap is refused before any byte is read.
            if (expected > maxBytes) invalidResponse()
            // При загрузке с прогрессом нужно свободное место вдвое больше объявленного размера.
            if (progress != null && expected > 0 &&
                destination.parentFile?.let { it.usableSpace < expected.toLong() * 2L } == true
            ) {
                throw AppUpdateStorageException()
            }
            // An Int counter is enough, since the loop stops once total passes maxBytes, which is
            // an Int itself.
            var total = 0
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The cap is enforced on every chunk, so a server that sends no length or
                        // a wrong one still cannot push past maxBytes.
                        if (total > maxBytes) invalidResponse()
                        output.write(buffer, 0, count)
                        // For example, 8 MiB received of 32 MiB declared reports 0.25. Without a
                        // declared length the progress value is null.
                        progress?.invoke(if (expected > 0) total.toFloat() / expected else null)
                    }
                }
            }
            // With a declared length the byte count must match exactly, so a truncated body is
            // InvalidResponse.
            if (expected >= 0 && total != expected) invalidResponse()
        } catch (error: AppUpdateStorageException) {
            // Нехватка места пробрасывается как есть, прочие сбои ввода-вывода — как недоступность.
            throw error
        } catch (error: IOException) {
            // AuthExceptions thrown inside the try are not IOExceptions and pass through as they
            // are.
            throw AuthException(AuthFailure.Unavailable)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The export is parsed straight from the response stream, with no temporary file.
     */
    public suspend fun noSalesProducts(
        current: Session,
        store: String,
        scope: String,
        visibleFields: Set<String>,
    ): NoSalesProductExport = productStoreStates(current, store) { input ->
        readNoSalesProducts(input, scope, store, visibleFields)
    }

    /**
     * The same export stream, read as storefront assortment.
     */
    public suspend fun storefrontAssortment(
        current: Session,
        store: String,
        scope: String,
    ): List<StorefrontAssortmentState> = productStoreStates(current, store) { input ->
        readStorefrontAssortment(input, scope, store)
    }

    /**
     * Binds the product-store-state route to a stream consumer run by binary().
     */
    private suspend fun <T> productStoreStates(
        current: Session,
        store: String?,
        consume: suspend (InputStream) -> T,
    ): T = binary(productStoreStatesRoute(store), current, consume)

    /**
     * The same export saved to a file instead of parsed.
     */
    public suspend fun downloadProductStoreStates(current: Session, store: String?, destination: File) {
        download(productStoreStatesRoute(store), current, destination)
    }

    /**
     * Responses may reach 8 MiB.
     */
    public suspend fun illiquidsSnapshot(current: Session): JSONObject =
        request(
            route = "illiquids/sync",
            current = current,
            maxChars = 8 * 1024 * 1024,
        )

    /**
     * Аналитика неликвидов: необязательная дата отчёта и, при [positions], позиции
     * одного магазина или всех магазинов сразу.
     */
    public suspend fun illiquidsHistory(
        current: Session,
        day: String? = null,
        positions: Boolean = false,
        store: String? = null,
    ): JSONObject {
        // The report date is optional.
        val dateQuery = day?.let { "&report_date=${archiveEncode(it)}" }.orEmpty()
        // With positions, a store narrows the result and no store asks for all stores. Without
        // positions the store is ignored.
        val storeQuery = if (positions) {
            store?.let { "&store_code=${archiveEncode(it)}" } ?: "&all_stores=1"
        } else {
            ""
        }
        // Responses may reach 24 MiB.
        return request(
            route = "illiquids/analytics&photo_scope=eligible_v1$dateQuery$storeQuery",
            current = current,
            maxChars = 24 * 1024 * 1024,
        )
    }

    /**
     * The photo is sent in a part named "file".
     */
    public suspend fun uploadIlliquidsPhoto(current: Session, draft: IlliquidsDraft, image: File): String =
        uploadJpeg(
            route = "illiquids/photo",
            current = current,
            image = image,
            fields = mapOf(
                "store_code" to draft.store,
                "product_id" to draft.article,
                "report_date" to draft.day,
            ),
            partName = "file",
        ).also { path ->
            // Сервер обязан вернуть путь, относящийся именно к этому черновику.
            if (!illiquidsPhotoMatches(
                    current.profile.organization,
                    draft.store,
                    draft.article,
                    draft.day,
                    path,
                )
            ) {
                invalidResponse()
            }
        }

    @Throws(AuthException::class)
    public suspend fun saveIlliquids(current: Session, draft: IlliquidsDraft): IlliquidsCheck {
        if (!canSubmitIlliquids(current)) throw AuthException(AuthFailure.AccessDenied)
        val response = request("illiquids/save", draft.payload(), current)
        // The check is decoded for the draft's scope and must match the draft's receipt.
        val check = IlliquidsCheck.fromWire(draft.scope, response)
        if (!draft.matchesReceipt(check)) invalidResponse()
        return check
    }

    /**
     * Without a store the state of every store is exported.
     */
    private fun productStoreStatesRoute(store: String?): String {
        val storeQuery = store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return "sync/export&table=product_store_state&format=binary&fmt=2&compression=gzip$storeQuery"
    }

    public suspend fun storeStateCount(current: Session): Long {
        val response = request("sync/info", current = current)
        // The count may arrive as a number or as text. Both 12 and "12" give 12, while 12.0
        // becomes "12.0", which does not parse, and a negative count is invalid.
        return response.optJSONObject("product_store_state")
            ?.opt("count")
            ?.toString()
            ?.toLongOrNull()
            ?.takeIf { it >= 0L }
            ?: invalidResponse()
    }

    /**
     * The candidate set is the report metric fields plus daily sales and the report buttons.
     */
    public suspend fun visibleNoSalesMetrics(current: Session): Set<String> =
        visibleProductFields(current, reportMetricFields + setOf("daily_sales", "report_buttons"))

    /**
     * The candidate set is the catalog store fields, the note fields and daily sales.
     */
    public suspend fun visibleCatalogMetrics(current: Session): Set<String> =
        visibleProductFields(
            current,
            CatalogStoreField.permissionKeys + catalogNoteFieldPermissions + "daily_sales",
        )

    // Пустой массив разрешений означает полный доступ; поле без ключа видно,
    // поле с ключом — только при значении true/1.
    private suspend fun visibleProductFields(current: Session, fields: Set<String>): Set<String> {
        val userId = URLEncoder.encode(current.profile.id, "UTF-8")
        // The user id is URL-encoded into the route path.
        val response = request("users/permissions/$userId", current = current)
        val permissions = response.opt("permissions")
        // An empty array returns every candidate field.
        if (permissions is JSONArray && permissions.length() == 0) return fields
        // Any other non-object value is invalid.
        if (permissions !is JSONObject) invalidResponse()
        // For example, with permissions {"daily_sales": 0} every candidate except daily_sales is
        // returned. The LinkedHashSet keeps the candidates' order.
        return fields.filterTo(LinkedHashSet()) { field ->
            !permissions.has(field) || permissions.opt(field) in listOf<Any>(true, 1, 1L)
        }
    }

    public suspend fun noSalesEditAccess(current: Session): Boolean {
        val response = request(
            route = "warehouse/list",
            current = current,
            maxChars = 8 * 1024 * 1024,
        )
        // can_collect must be a JSON boolean.
        return response.opt("can_collect") as? Boolean ?: invalidResponse()
    }

    suspend fun supportsRecordScopedNoSales(current: Session): Boolean {
        val capability = request("nosales/syncRecordChecked", current = current)
        // Only a JSON true enables record-scoped mode. A missing key, 1 or "true" all give false.
        return capability.opt("record_scoped") == true
    }
    internal suspend fun noSalesRecord(
        current: Session,
        id: String,
        recordScoped: Boolean = false,
    ): NoSalesRemoteRecord {
        // Without record scope this is limited to the loopback fixture.
        if (!recordScoped && !isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val escaped = URLEncoder.encode(id, "UTF-8")
        // Record scope reads from the checked sync route, and otherwise from nosales/show.
        val path = if (recordScoped) "nosales/syncRecordChecked" else "nosales/show"
        val json = request(path + "&id=$escaped", current = current)
        // JSON nulls become Kotlin nulls in the snapshot, and key order is kept.
        val snapshot = LinkedHashMap<String, Any?>().apply {
            json.keys().asSequence().forEach { key -> put(key, if (json.isNull(key)) null else json.opt(key)) }
        }
        // A snapshot that the wire row parser rejects with an IOException is treated as an invalid
        // response.
        val remote = try { NoSalesWireRow.fromSnapshot(snapshot) } catch (_: IOException) { invalidResponse() }
        // The record must be the one requested. The raw JSON is kept next to the parsed row.
        if (remote.id != id) invalidResponse()
        return NoSalesRemoteRecord(remote, json)
    }
    // The checked fixture path is disabled; the loopback probe is still evaluated.
    val checkedNoSalesFixture: Boolean
        get() {
            isLoopbackFixture()
            return false
        }
    suspend fun uploadNoSalesPhoto(
        current: Session,
        recordId: String,
        file: File,
        recordScoped: Boolean,
    ): String {
        // Needs record scope or the checked fixture.
        if (!recordScoped && !checkedNoSalesFixture) throw AuthException(AuthFailure.AccessDenied)
        val source = uploadJpeg(
            "noSalesPhoto/upload",
            current,
            file,
            mapOf("record_id" to recordId),
            recordScopedNoSales = recordScoped,
        )
        // The returned source must resolve to an authenticated catalog path.
        if (ArchivePhotoSource.catalog(source, baseUrl)?.authenticatedPath == null) invalidResponse()
        return source
    }
    @Throws(AuthException::class, JSONException::class)
    internal suspend fun submitImportedNoSales(
        current: Session,
        draft: NoSalesDraft,
        source: NoSalesFlutterSource,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean,
    ) {
        // Needs record scope or the checked fixture.
        if (!recordScoped && !checkedNoSalesFixture) throw AuthException(AuthFailure.AccessDenied)
        // A draft that no longer fits the remote record and the imported source is a Conflict.
        if (!draft.canSubmitFlutterAgainst(source, remote)) throw AuthException(AuthFailure.Conflict)
        // A photo marked as local must already be uploaded.
        if (source.localPhoto && source.uploadedPhoto == null) invalidResponse()
        // A receipt photo must resolve to an authenticated catalog path.
        source.receiptPhoto?.let { photo ->
            val photoSource = ArchivePhotoSource.catalog(photo, baseUrl)
            if (photoSource?.authenticatedPath == null) invalidResponse()
        }
        val original = remote.row
        val imported = source.row
        // Identity and creation fields come from the remote row, check values from the draft, and
        // request and print fields from the imported row, along with the caller and the expected
        // version.
        val record = JSONObject()
            .put("id", original.id)
            .put("product_id", original.productId)
            .put("store_code", original.storeCode)
            .put("product_name", original.productName ?: JSONObject.NULL)
            .put("product_barcode", original.barcode ?: JSONObject.NULL)
            .put("showcase", draft.showcase)
            .put("price_tag", draft.priceTag)
            .put("availability", draft.availability ?: JSONObject.NULL)
            .put("request_quantity", draft.quantity ?: JSONObject.NULL)
            .put("request_status", imported.requestStatus ?: JSONObject.NULL)
            .put("price_tag_type", imported.priceTagType ?: JSONObject.NULL)
            .put("price_tag_qty", imported.priceTagQuantity ?: JSONObject.NULL)
            .put("exclude_until", imported.excludeUntil ?: JSONObject.NULL)
            .put("photo_url", source.receiptPhoto ?: JSONObject.NULL)
            .put("created_at", original.createdAt ?: JSONObject.NULL)
            .put("checked_at", draft.checkedAt)
            .put("user_id", current.profile.id)
            .put("user_full_name", current.profile.fullName)
            .put("expected_version", remote.version)
        val response = request(
            if (recordScoped) "nosales/syncRecordChecked" else "nosales/syncChecked",
            JSONObject().put("records", JSONArray().put(record)),
            current,
        )
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // Anything other than exactly this one id synced is a Conflict.
        if (synced.length() != 1 || synced.optString(0) != original.id) throw AuthException(AuthFailure.Conflict)
    }
    internal suspend fun submitNoSalesReset(
        current: Session,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean = false,
    ) {
        // Reads as (no record scope and no checked fixture) or the caller may not reset this row.
        // Either case is denied.
        if (!recordScoped && !checkedNoSalesFixture || !remote.row.canResetCheck(current.profile)) throw AuthException(AuthFailure.AccessDenied)
        val original = remote.row
        // The version must be in 0 until Long.MAX_VALUE, so the maximum value itself is refused.
        val version = remote.version?.takeIf { it in 0L until Long.MAX_VALUE } ?: invalidResponse()
        val record = JSONObject()
            .put("id", original.id)
            .put("product_id", original.productId)
            .put("store_code", original.storeCode)
            .put("product_name", original.productName ?: JSONObject.NULL)
            .put("product_barcode", original.barcode ?: JSONObject.NULL)
            .put("created_at", original.createdAt ?: JSONObject.NULL)
            .put("expected_version", version)
        // Every check field is sent as JSON null to clear it.
        listOf(
            "showcase", "price_tag", "availability", "request_quantity", "request_status",
            "price_tag_type", "price_tag_qty", "exclude_until", "photo_url",
            "checked_at", "user_id", "user_full_name",
        ).forEach { record.put(it, JSONObject.NULL) }
        val response = request(
            if (recordScoped) "nosales/syncRecordChecked" else "nosales/syncChecked",
            JSONObject().put("records", JSONArray().put(record)),
            current,
        )
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // Exactly this one id must come back synced, or the reset is a Conflict.
        if (synced.length() != 1 || synced.optString(0) != original.id) throw AuthException(AuthFailure.Conflict)
    }

    internal suspend fun submitNoSales(
        current: Session,
        draft: NoSalesDraft,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean,
    ) {
        // Without record scope this is limited to the loopback fixture.
        if (!recordScoped && !isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        // A checked submission sends an expected version and requires a single-id receipt.
        val checked = recordScoped || checkedNoSalesFixture
        val row = remote.row
        // A draft made for a different record, product or store is a Conflict.
        if (row.id != draft.recordId || row.productId != draft.product || row.storeCode != draft.store) {
            throw AuthException(AuthFailure.Conflict)
        }
        // The photo is cleared when removePhoto is set. Otherwise it is the newly uploaded photo,
        // then the existing one, then null.
        val record = JSONObject()
            .put("id", row.id)
            .put("product_id", row.productId)
            .put("product_barcode", row.barcode ?: JSONObject.NULL)
            .put("product_name", row.productName ?: JSONObject.NULL)
            .put("store_code", row.storeCode)
            .put("showcase", draft.showcase)
            .put("price_tag", draft.priceTag)
            .put("availability", draft.availability ?: JSONObject.NULL)
            .put("request_quantity", draft.quantity ?: JSONObject.NULL)
            .put("created_at", row.createdAt ?: JSONObject.NULL)
            .put("checked_at", draft.checkedAt)
            .put("user_id", current.profile.id)
            .put("user_full_name", current.profile.fullName)
            .put(
                "photo_url",
                if (draft.removePhoto) JSONObject.NULL else draft.uploadedPhoto ?: row.photoUrl ?: JSONObject.NULL,
            )
        // The print format and quantity come from the draft when given, and otherwise keep the
        // remote values.
        record.put("price_tag_type", draft.printFormat ?: remote.fields.opt("price_tag_type") ?: JSONObject.NULL)
        record.put("price_tag_qty", draft.printQuantity ?: remote.fields.opt("price_tag_qty") ?: JSONObject.NULL)
        val exclusionEdit = draft.exclusionEdit
        // No edit keeps the remote value; an empty edit clears it.
        record.put(
            "exclude_until",
            if (exclusionEdit == null) {
                remote.fields.opt("exclude_until") ?: JSONObject.NULL
            } else {
                exclusionEdit.takeIf { it.isNotEmpty() } ?: JSONObject.NULL
            },
        )
        // The remote request status only stays while the requested quantity is unchanged.
        val requestStatus = remote.fields.opt("request_status")
            .takeIf { row.matchesRequestQuantity(draft.quantity) }
        // Otherwise the request status is cleared with JSON null.
        record.put("request_status", requestStatus ?: JSONObject.NULL)
        // The expected version has to be non-negative and equal to the remote version. Otherwise
        // the submission is a Conflict.
        if (checked) {
            // Checked submissions must name the version they were based on.
            val expected = draft.submittedVersion?.takeIf { it >= 0L && it == remote.version }
                ?: throw AuthException(AuthFailure.Conflict)
            record.put("expected_version", expected)
        }
        val body = JSONObject().put("records", JSONArray().put(record))
        // Record scope takes priority over checked, and plain sync is the remaining case.
        val route = when {
            recordScoped -> "nosales/syncRecordChecked"
            checked -> "nosales/syncChecked"
            else -> "nosales/sync"
        }
        val response = request(route, body, current)
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // Checked submissions need exactly this id back.
        if (checked && (synced.length() != 1 || synced.optString(0) != row.id)) {
            throw AuthException(AuthFailure.Conflict)
        }
        // An unchecked submission accepts any list of synced ids that contains this id.
        if ((0 until synced.length()).any { synced.optString(it) == row.id }) return
        invalidResponse()
    }

    @Throws(AuthException::class, JSONException::class)
    suspend fun syncStorefrontVersion(current: Session, id: String, wire: JSONObject) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val body = JSONObject().put("records", JSONArray().put(wire))
        val response = request("storefrontReport/sync", body, current)
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // Ids are compared as JSON values, so a numeric id in the reply would not match the string
        // id.
        if ((0 until synced.length()).any { synced.opt(it) == id }) return
        invalidResponse()
    }

    @Throws(AuthException::class)
    suspend fun exportStorefrontVersion(current: Session, id: String) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val response = request("storefrontReport/export", JSONObject().put("id", id), current)
        val fileName = response.opt("file_name") as? String ?: invalidResponse()
        // items_count may be a number or text.
        val itemsCount = response.opt("items_count")?.toString()?.toIntOrNull() ?: invalidResponse()
        // The export must be a non-empty spreadsheet with a bare file name.
        if (itemsCount < 1 || !fileName.endsWith(".xlsx", ignoreCase = true) || '/' in fileName || '\\' in fileName) {
            invalidResponse()
        }
    }

    /**
     * Copies the whole export into destination, replacing any earlier content.
     */
    private suspend fun download(route: String, current: Session, destination: File) {
        binary(route, current) { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        }
    }

    suspend fun warehouseList(
        current: Session,
        scope: String,
        reportDay: String? = null,
    ): PickingSnapshot {
        val wire = request(
            "warehouse/list",
            null,
            current,
            8 * 1024 * 1024,
        )
        // can_collect must be a JSON boolean.
        val canCollect = wire.opt("can_collect") as? Boolean ?: invalidResponse()
        val stores = wire.objects("stores").map { store ->
            val code = store.optionalText("code") ?: invalidResponse()
            PickingStore(scope, code, store.optionalText("title") ?: code)
        }
        // A profile tied to one store must only be shown that store.
        if (current.profile.storeCode?.let { assigned -> stores.any { it.code != assigned } } == true) invalidResponse()
        val allowedStores = stores.map { it.code }.toSet()
        val itemObjects = wire.objects("items")
        val items = itemObjects.map { pickingItem(scope, it) }
        // Every item must belong to a listed store, and item ids must be unique.
        if (items.any { it.store !in allowedStores } || items.map { it.id }.toSet().size != items.size) invalidResponse()
        // The report index is built from the raw item objects only when a report day is given.
        val reportIndex = reportDay?.let {
            ReportPickingIndex.fromRows(it, current.profile.organization, itemObjects)
        }
        return PickingSnapshot(stores, items, canCollect, reportPicking = reportIndex)
    }

    /**
     * Pending state must hold the submitted value, its version and an attempt id.
     */
    suspend fun savePicking(current: Session, item: PickingItem, pending: PickingPending): PickingItem {
        val collected = pending.submitted ?: invalidResponse()
        val version = pending.submittedVersion ?: invalidResponse()
        val attempt = pending.attempt ?: invalidResponse()
        // The saved item must keep its id and store, carry the submitted value, and have a version
        // greater than the one sent.
        return request("warehouse/save", JSONObject()
            .put("id", item.id)
            .put("store_code", item.store)
            .put("collected", collected)
            .put("version", version)
            .put("operation_id", attempt), current)
            .let { data ->
                pickingItem(item.scope, data).also { savedItem ->
                    if (savedItem.id != item.id || savedItem.store != item.store || savedItem.version <= version || savedItem.collected != collected)
                        invalidResponse()
                }
            }
    }
    /**
     * Every element must be an object. A missing array or a non-object element is invalid.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> {
        val value = optJSONArray(key) ?: invalidResponse()
        return List(value.length()) { value.optJSONObject(it) ?: invalidResponse() }
    }
    /**
     * The product name falls back to the product id, and the quantity is truncated to Int. A
     * missing or JSON-null "collected" gives null, while a non-boolean value is invalid.
     */
    internal fun pickingItem(scope: String, data: JSONObject): PickingItem = PickingItem(
        scope,
        data.optionalText("id") ?: invalidResponse(),
        data.optionalText("store_code") ?: invalidResponse(),
        data.optionalText("product_id") ?: invalidResponse(),
        data.optionalText("product_name") ?: (data.optionalText("product_id") ?: invalidResponse()),
        data.optionalText("barcode"),
        data.optionalText("source") ?: invalidResponse(),
        (data.opt("quantity") as? Number ?: invalidResponse()).toInt(),
        data.optionalText("checked_at") ?: invalidResponse(),
        data.optionalText("manager_name"),
        data.optionalText("actor_name"),
        if (data.isNull("collected")) null else data.opt("collected") as? Boolean ?: invalidResponse(),
        (data.opt("version") as? Number ?: invalidResponse()).toLong()
    )
    /**
     * The stores export is parsed by readStores.
     */
    suspend fun stores(current: Session): Map<String, String> = binary("sync/export&table=stores&format=binary&fmt=2&compression=gzip", current, ::readStores)
    private suspend fun <T> binary(route: String, current: Session, consume: suspend (InputStream) -> T): T = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = open(route, current)
            // Bulk exports get 180 s to read.
            connection.readTimeout = 180_000
            connection.setRequestProperty("Accept", "application/octet-stream")
            // identity asks the server not to apply transfer compression, so consume reads the
            // body exactly as sent.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // consume runs inside use, so the stream is closed when it returns. 401 and 403 are
            // AccessDenied, and every other non-200 status is Unavailable.
            when (connection.responseCode) {
                200 -> connection.inputStream.use { current ->
                    consume(current)
                }
                401, 403 -> throw AuthException(AuthFailure.AccessDenied)
                else -> throw AuthException(AuthFailure.Unavailable)
            }
        } finally {
            connection?.disconnect()
        }
    }
    /**
     * The method defaults to GET without a body and POST with one.
     */
    private suspend fun request(
        route: String,
        body: JSONObject? = null,
        current: Session? = null,
        maxChars: Int = 256 * 1024,
        receiptOnly: Boolean = false,
        httpMethod: String = if (body == null) "GET" else "POST",
        expectedStatus: Int? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = open(route, current)
            // Writes are recognized only for these two routes and only when a body is sent. They
            // decide which failures carry the server's error message.
            val preorder = route == "culinary/preorders" && body != null
            val shipment = route == "culinary/shipments" && body != null
            val writeRequest = preorder || shipment
            // Warehouse and storefront sync calls read for 15 s, export for 60 s, and everything
            // else keeps the 5 s set in open().
            if (route.startsWith("warehouse/") || route == "storefrontReport/sync") connection.readTimeout = 15_000
            if (route == "storefrontReport/export") connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            // The chat session header is added only for the own-role switch.
            if (route == "users/switchOwnRole") current?.chatSession?.let { connection.setRequestProperty("X-Chat-Session", it) }
            connection.requestMethod = httpMethod
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The JSON is sent as UTF-8 with an exact fixed length.
                val bytes = body.toString().encodeToByteArray()
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            when (val status = connection.responseCode) {
                200, 201 -> {
                    // For example, a create expecting 201 that gets 200 is invalid.
                    if (expectedStatus != null && expectedStatus != status) invalidResponse()
                    parseEnvelope(connection, maxChars, receiptOnly)
                }
                // A 400 on a preorder write is PreorderRejected and on a shipment write is
                // InvalidResponse, both with the server's message. On any other route it is
                // InvalidResponse without a message.
                400 -> if (preorder) throw AuthException(AuthFailure.PreorderRejected, responseMessage = readWriteError(connection)) else if (shipment) throw AuthException(AuthFailure.InvalidResponse, responseMessage = readWriteError(connection)) else invalidResponse()
                401 -> throw AuthException(AuthFailure.InvalidCredentials)
                // The status code is attached only for culinary/access. The message is read only
                // for write requests.
                403, 404 -> throw AuthException(AuthFailure.AccessDenied, statusCode = status.takeIf { route == "culinary/access" }, responseMessage = if (writeRequest) readWriteError(connection) else null)
                409 -> throw AuthException(AuthFailure.Conflict, responseMessage = if (writeRequest) readWriteError(connection) else null)
                // 422 means the stock has to be confirmed, but only on culinary/save.
                422 -> if (route == "culinary/save") throw AuthException(AuthFailure.ConfirmCulinaryStock) else invalidResponse()
                in 500..599 -> throw AuthException(AuthFailure.Unavailable, status)
                429 -> throw AuthException(AuthFailure.Unavailable, 429)
                else -> invalidResponse()
            }
        } catch (_: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } catch (_: JSONException) {
            invalidResponse()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Reads at most maxChars characters. receiptOnly returns the whole envelope when success is
     * exactly true. Otherwise success must be true and the data object is returned.
     */
    fun parseEnvelope(
        connection: HttpURLConnection,
        maxChars: Int,
        receiptOnly: Boolean = false,
    ): JSONObject =
        connection.inputStream.bufferedReader().use { reader ->
            val envelope = JSONObject(readResponseText(reader, maxChars))
            // A success value of 1 or "true" fails here.
            if (receiptOnly) {
                if (envelope.opt("success") != true) invalidResponse()
                envelope
            } else if (envelope.optBoolean("success")) {
                envelope.optJSONObject("data") ?: invalidResponse()
            } else invalidResponse()
        }

    /**
     * Reads up to 8192 characters of the error body. It prefers error over message, trimmed and 1
     * to 600 characters long. Any failure gives null.
     */
    private fun readWriteError(connection: HttpURLConnection): String? =
        runCatching {
            connection.errorStream?.bufferedReader()?.use { reader ->
                val envelope = JSONObject(readResponseText(reader, 8192))
                (envelope.opt("error") as? String ?: envelope.opt("message") as? String)
                    ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 600 }
            }
        }.getOrNull()

    /**
     * Collects the reader's text, throwing as soon as the total would pass maxChars.
     */
    private fun readResponseText(reader: BufferedReader, maxChars: Int): String {
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        return StringBuilder().run {
            while (true) {
                val read = reader.read(buffer)
                if (read == -1) break
                // For example, with maxChars 10, 8 characters read and 4 more arriving, the total
                // of 12 is refused before it is appended.
                if (length + read > maxChars) invalidResponse()
                append(buffer, 0, read)
            }
            toString()
        }
    }

    internal fun parseProfile(data: JSONObject, platformSignIn: Boolean = false): Profile {
        // isActive is preferred over is_active, and it must be a JSON boolean.
        val active = data.opt("isActive") as? Boolean ?: (data.opt("is_active") as? Boolean ?: invalidResponse())
        if (!active) throw AuthException(AuthFailure.AccessDenied)
        val id = optionalText(data, "id")
            ?: invalidResponse()
        val username = optionalText(data, "username")
            ?: invalidResponse()
        val role = optionalText(data, "role")
            ?: invalidResponse()
        // Both key spellings are accepted, and the organization is required.
        val organization = optionalText(data, "org_code")
            ?: optionalText(data, "orgCode")
            ?: invalidResponse()
        // Either key spelling marks a platform root.
        val isRoot = data.optBoolean("isPlatformRoot") || data.optBoolean("is_platform_root")
        // Outside platform sign-in, the "root" organization or a root flag is UnsupportedAccount.
        if (!platformSignIn && (organization == "root" || isRoot)) {
            throw AuthException(AuthFailure.UnsupportedAccount)
        }
        OrganizationLock.validateSession(organization)
        // The full name falls back to the username. Store code and avatar are optional.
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
        // Platform sign-in needs the response's root flag, a profile that reports platform root,
        // and adminFlag exactly true.
        if (platformSignIn && (!isRoot || !profile.isPlatformRoot || profile.adminFlag != true)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        return profile
    }

    /**
     * A JSON null or a missing key gives null. Numbers come back as their text, so 42 gives "42".
     * Blank text after trimming gives null.
     */
    private fun optionalText(data: JSONObject, key: String): String? =
        if (data.isNull(key)) null else data.optString(key).trim().ifEmpty { null }

    /**
     * The extension and the member function have the same JVM signature, so the extension needs a
     * distinct JVM name.
     */
    @JvmName("optionalTextOf") private fun JSONObject.optionalText(key: String): String? = optionalText(this, key)

    /**
     * Returns Nothing, so it can stand on the right of ?: and as a when branch.
     */
    internal fun invalidResponse(): Nothing = throw AuthException(AuthFailure.InvalidResponse)

    fun open(url: URL, current: Session?, publicPhoto: Boolean = false): HttpURLConnection {
        current?.profile?.organization?.let(OrganizationLock::validateSession)
        val root = current?.profile?.isPlatformRoot == true
        // Platform root accounts may only reach the root profile and organization management routes.
        if (root) {
            // The query must match exactly. "route=organizations/nativeSettings/12" passes, while
            // "/012" or any extra parameter is denied.
            val query = url.query.orEmpty()
            val directRoute = query in setOf("route=auth/rootProfile", "route=organizations/nativeIndex", "route=organizations/nativeCreate")
            val organizationRoute = Regex("route=organizations/native(?:Settings|Update)/[1-9][0-9]*")
                .matches(query)
            if (!directRoute && !organizationRoute) throw AuthException(AuthFailure.AccessDenied)
        }
        return (url.openConnection() as HttpURLConnection).apply {
            // Redirects are not followed. Connect and read each time out after 5 s unless a caller
            // raises the read limit.
            instanceFollowRedirects = false
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("X-System-Analyst-Supported", "1")
            // The locked organization code is sent on every call except public photos.
            if (OrganizationLock.active && !publicPhoto) setRequestProperty("X-Org-Code", OrganizationLock.code)
            if (current != null) {
                // Root sessions send only the platform session and skip the acting-user headers.
                if (root) {
                    setRequestProperty("X-Platform-Session", current.platformSession ?: throw AuthException(AuthFailure.AccessDenied))
                    return@apply
                }
                // When no lock is active the organization comes from the profile. The acting user,
                // and any culinary session, are sent as well.
                if (!OrganizationLock.active) setRequestProperty("X-Org-Code", current.profile.organization)
                setRequestProperty("X-Acting-User-Id", current.profile.id)
                setRequestProperty("X-Acting-User", current.profile.username)
                current.culinarySession?.let { setRequestProperty("X-Culinary-Session", it) }
            }
        }
    }

    fun open(route: String, current: Session?): HttpURLConnection {
        if (baseUrl.isBlank()) throw AuthException(AuthFailure.Unavailable)
        val routeName = route.substringBefore('&')
        val organization = current?.profile?.organization
        // Calls for the "pilot" organization go to the pilot entry only for culinary routes,
        // illiquid saves, record-scoped checked sync, and report positions that name a product.
        val usePilotEntry = pilotApiEntry.isNotEmpty() && organization == "pilot" && (
            routeName.startsWith("culinary/") ||
                routeName == "illiquids/save" ||
                routeName == "nosales/syncRecordChecked" ||
                (routeName == "reportdates/list" && "&product_id=" in route)
            )
        // The route is appended raw, so its "&" parts become separate query parameters. For
        // example, "culinary/sync&report_date=X" gives "...?route=culinary/sync&report_date=X".
        return open(URL("${baseUrl.trimEnd('/')}/${if (usePilotEntry) pilotApiEntry else "index.php"}?route=$route"), current)
    }

    fun isLoopbackFixture(): Boolean = false

    private fun acceptsPilotWrites(current: Session?): Boolean = false

    /**
     * name is the upload file name, type its content type, and field the form field name.
     * writeMultipart destructures them in this order.
     */
    internal data class FormUpload(
        val file: File,
        val name: String,
        val type: String,
        val field: String,
    )
}
