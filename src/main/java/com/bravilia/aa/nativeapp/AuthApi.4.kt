package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthApi {
    suspend fun culinaryDishOverview(current: Session, day: String): CulinaryDishBoard {
        if (!current.culinaryAccess.value.viewDishes) throw AuthException(AuthFailure.AccessDenied)
        val value = request(
            "culinary/sync&by_dish=1&report_date=${URLEncoder.encode(day, "UTF-8")}",
            null,
            current,
            8388608
        ) as JSONObject
        // The board is assembled off the calling thread.
        return withContext(Dispatchers.Default) { culinaryDishOverviewBoard(value, day, this@AuthApi, current) }
    }
    suspend fun changeCulinaryShipment(
        current: Session,
        day: String,
        store: String,
        product: String,
        slot: CulinarySlot,
        weight: String
    ): CulinaryShipmentBadgeData {
        // A write also needs a non-blank culinary session and the shipment-edit right.
        if (!canSubmitCulinaryReport(current) || current.culinarySession.isNullOrBlank() || !current.culinaryAccess.value.editShipment)
            throw AuthException(AuthFailure.AccessDenied)
        // Only Noon and Evening have a wire value, and any other slot is rejected before a request
        // is sent.
        val controlSlot = when (slot) {
            CulinarySlot.Noon -> "morning"
            CulinarySlot.Evening -> "afternoon"
            else -> invalidResponse()
        }
        val result = CulinaryShipmentBadgeData.read(
            request(
                "culinary/shipments",
                JSONObject()
                    .put("target_date", day)
                    .put("store_code", store)
                    .put("product_id", product)
                    .put("control_slot", controlSlot)
                    .put("quantity_kg", weight),
                session = current
            ) as JSONObject
        ) ?: invalidResponse()
        // The server must echo back exactly the requested quantity.
        val quantity = result.quantity
        // compareTo ignores scale, so a returned 2.50 matches a requested "2.5", where equals
        // would not. A weight that is not a decimal number throws here.
        if (quantity == null || quantity.compareTo(BigDecimal(weight)) != 0) invalidResponse()
        return result
    }
    suspend fun culinaryMeanAdjustments(
        current: Session,
        store: String,
        product: String,
        changes: Map<CulinarySlot, CulinaryMeanChange>? = null
    ): CulinaryMeanBoard {
        // Reading needs only the view right. Passing changes turns the call into a write, which
        // also needs report-submission rights.
        if (!current.canViewCulinaryMeans || (changes != null && !canSubmitCulinaryReport(current))) throw AuthException(AuthFailure.AccessDenied)
        // Without changes, store and product travel URL-encoded in the path. With changes, they go
        // in the body, with slots keyed by their wire names.
        val value = if (changes == null) request(
            "culinary/meanAdjustments&store_code=${URLEncoder.encode(store, "UTF-8")}&product_id=${URLEncoder.encode(product, "UTF-8")}",
            session = current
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
        // A body makes this a settings write, which needs configuration rights on top of the
        // settings right.
        if (!current.culinaryAccess.value.manageSettings || (body != null && !canManageCulinaryConfiguration(current)))
            throw AuthException(AuthFailure.AccessDenied)
        return CulinaryControlSettings.decode(request("culinary/settings", body, current) as JSONObject)
    }
    suspend fun culinaryRoleAccess(current: Session): List<CulinaryRoleAccess> {
        if (!current.canManageCulinaryAccess) throw AuthException(AuthFailure.AccessDenied)
        return CulinaryRoleAccess.read(request("culinary/access", session = current) as JSONObject)
    }
    suspend fun writeCulinaryRoleAccess(
        current: Session,
        role: CulinaryRoleAccess,
        changes: Map<RolePermission, Boolean>
    ) {
        if (!current.canManageCulinaryAccess || !role.editable) throw AuthException(AuthFailure.AccessDenied)
        // An empty change set, or a permission outside culinaryAccessRights, is refused without
        // contacting the server.
        if (changes.isEmpty() || changes.keys.any { it !in culinaryAccessRights }) invalidResponse()
        val written = request(
            "culinary/access",
            JSONObject().put("role", role.role).put("permissions", JSONObject(changes.mapKeys { it.key.name })),
            current
        ) as JSONObject
        // The reply must name the role that was written.
        if (written.optString("role") != role.role) invalidResponse()
    }
}
