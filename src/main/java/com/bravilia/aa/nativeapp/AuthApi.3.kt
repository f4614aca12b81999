package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

class AuthApi(
    internal val baseUrl: String,
    private val pilotApiEntry: String
) {
    suspend fun restore(saved: Session): Session {
        val profile = saved.profile
        OrganizationLock.validateSession(profile.organization)
        if (profile.isPlatformRoot) {
            // A root profile restores only with its saved platform session; without one it is
            // denied before any request is sent.
            val platformSession = saved.platformSession ?: throw AuthException(AuthFailure.AccessDenied)
            val response = request("auth/rootProfile", session = saved)
            val refreshed = parseProfile(response, platformSignIn = true)
            // Only the id is compared for root profiles, so a refreshed root profile may come back
            // with different organization or role data.
            if (refreshed.id != profile.id) throw AuthException(AuthFailure.AccessDenied)
            return Session(refreshed, saved.organizationName, null, platformSession = platformSession)
        } else {
            val encoded = URLEncoder.encode(profile.username, "UTF-8")
            val response = request("auth/me&username=$encoded", session = saved)
            val refreshed = parseProfile(response)
            // The refreshed profile must keep both id and organization, so a stored session can
            // never be turned into another user's or organization's session.
            if (refreshed.id != profile.id || refreshed.organization != profile.organization) throw AuthException(AuthFailure.AccessDenied)
            // The chat session carries over only when role and store code are unchanged; otherwise
            // it is dropped and the session restores without it.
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
        // The session's organization takes priority over the locked code; with neither, an empty
        // locked code returns null without a request.
        val organization = session?.profile?.organization ?: OrganizationLock.code.ifEmpty { null } ?: return null
        val encoded = URLEncoder.encode(organization, "UTF-8")
        val response = request("auth/branding&org_code=$encoded", session = session)
        val returned = response.opt("org_code")
        // A missing org_code is accepted, but a different one is rejected.
        if (returned != null && returned != organization) throw AuthException(AuthFailure.AccessDenied)
        return response.optJSONObject("branding")?.let { OrganizationBranding.parse(it) }
    }

    suspend fun catalogGeneration(current: Session): CatalogGeneration {
        val data = request("sync/getTableFileDate", session = current)
        if (data.optionalText("org_code") != current.profile.organization) throw AuthException(AuthFailure.AccessDenied)
        // The flag must be a real JSON boolean; a missing value or a string like "true" is an
        // invalid response.
        if (data.opt("uses_table_file") !is Boolean) invalidResponse()
        val generationText = data.optionalText("file_datetime") ?: data.optionalText("file_date")
        val uploading = data.optBoolean("is_importing")
        // A table-file generation may be absent only while an import is running; then the result
        // has no generation and uploading is true.
        if (data.optBoolean("uses_table_file") && generationText == null && !uploading) invalidResponse()
        return CatalogGeneration(if (data.optBoolean("uses_table_file")) generationText else null, uploading)
    }

    suspend fun downloadProducts(current: Session, store: String?, destination: File) {
        val route = "sync/export&table=products&format=binary&fmt=2&compression=gzip" +
            store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        download(route, current, destination)
    }

    suspend fun downloadNoSales(current: Session, destination: File) {
        download("sync/export&table=nosales&format=binary&fmt=2&compression=gzip", current, destination)
    }

    suspend fun downloadNoSalesDailySales(current: Session, store: String, destination: File) {
        download(
            "sync/export&table=sales&format=binary&fmt=2&compression=gzip&store_code=" + URLEncoder.encode(store, "UTF-8"),
            current,
            destination
        )
    }

    suspend fun downloadSalesDynamics(current: Session, destination: File) {
        if (!current.profile.canViewSalesDynamics) throw AuthException(AuthFailure.AccessDenied)
        download("sync/export&table=sales&format=binary&fmt=2&compression=gzip", current, destination)
    }

    suspend fun culinaryOverview(current: Session, day: String, store: String?): JSONObject {
        val encodedDay = URLEncoder.encode(day, "UTF-8")
        val storeQuery = store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return request("culinary/sync&report_date=$encodedDay$storeQuery", session = current, flags = 8_388_608)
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
        return request("culinary/history" + query.joinToString(""), session = current, flags = 8_388_608)
    }

    // True for non-root users of the "nash" organization on the production server.
    private fun usesNashProduction(current: Session): Boolean =
        baseUrl.trimEnd('/') == "https://production.example" &&
            current.profile.organization == "nash" &&
            !current.profile.isPlatformRoot

    /**
     * && binds tighter than ||, so the pilot path needs both pilot writes and a non-blank culinary
     * session.
     */
    fun canSubmitCulinaryPreorders(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current) ||
            acceptsPilotWrites(current) && !current.culinarySession.isNullOrBlank()

    fun canSubmitCulinaryReport(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current) ||
            pilotApiEntry.isNotEmpty() && canSubmitCulinaryPreorders(current)

    fun canManageCulinaryConfiguration(current: Session): Boolean =
        current.culinaryAccess.value.manageSettings && canSubmitCulinaryPreorders(current)

    fun canMarkCulinaryNoDelivery(current: Session, serverSupportsNoDelivery: Boolean): Boolean =
        isLoopbackFixture() || usesNashProduction(current) && serverSupportsNoDelivery ||
            acceptsPilotWrites(current) && pilotApiEntry.isNotEmpty() && !current.culinarySession.isNullOrBlank()

    fun canSubmitIlliquids(current: Session): Boolean =
        isLoopbackFixture() || usesNashProduction(current)

    suspend fun markCulinaryNoDelivery(
        current: Session,
        day: String,
        store: String,
        product: String,
        slot: CulinarySlot,
        marked: Boolean,
        serverSupportsNoDelivery: Boolean
    ) {
        // Slots that don't support no-delivery are refused even when the caller has permission.
        if (!canMarkCulinaryNoDelivery(current, serverSupportsNoDelivery) || !slot.supportsNoDelivery) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val body = JSONObject()
            .put("report_date", day)
            .put("store_code", store)
            .put("product_id", product)
            .put("slot", slot.wire)
            .put("no_delivery", marked)
        val response = request("culinary/save", body = body, session = current)
        // The server must echo back the day and the stored flag.
        if (response.opt("report_date") != day || response.opt("no_delivery") != marked) invalidResponse()
    }

    suspend fun culinaryReminders(current: Session): JSONObject =
        request("culinary/reminders&spare_window=1", session = current)
}
