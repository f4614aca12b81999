package com.bravilia.aa.nativeapp

import org.json.JSONObject

class AuthApi {

    suspend fun platformOrganizationSettings(
        current: Session,
        original: PlatformOrganization
    ): PlatformOrganizationSettings {
        requirePlatformSession(current)
        val response = request("organizations/nativeSettings/${original.id}", session = current)
        val organization = response.optJSONObject("organization")?.let(::parsePlatformOrganization)
            ?: invalidResponse()
        // The server must return the same organization that was asked for, matched by both id and
        // code.
        if (organization.id != original.id || organization.code != original.code) invalidResponse()
        // The revision must be exactly 64 lowercase hex characters. It is sent back unchanged with
        // the settings update.
        val revision = (response.opt("revision") as? String)
            .takeIf { it?.matches(Regex("[a-f0-9]{64}")) == true}
            ?: invalidResponse()
        val rawGroups = response.optJSONArray("groups") ?: invalidResponse()
        val groupIds = HashSet<String>()
        // Field ids must be unique across all groups, not only within one group. Hidden fields
        // still claim their id, because it is added before the type check.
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
                val type = rawField.optionalText("type") ?: invalidResponse()
                // Hidden fields are left out of the editable settings.
                if (type == "hidden") return@List null
                if (type !in setOf("text", "number", "url", "color", "bool", "launcher_icon")) {
                    invalidResponse()
                }
                // Only a JSON string is accepted here. A raw JSON number or boolean is rejected.
                val value = rawField.opt("value") as? String ?: invalidResponse()
                PlatformSettingField(
                    fieldId,
                    rawField.optionalText("label") ?: fieldId,
                    type,
                    value
                ).also { field -> if (type == "bool" && !field.accepts(value)) invalidResponse() }
            }.filterNotNull()
            PlatformSettingGroup(id, rawGroup.optionalText("label") ?: id, fields)
        }.filter { it.fields.isNotEmpty() }
        return PlatformOrganizationSettings(organization, groups, revision)
    }

    suspend fun updatePlatformOrganizationSettings(
        current: Session,
        snapshot: PlatformOrganizationSettings,
        title: String,
        active: Boolean,
        settings: Map<String, String>
    ): PlatformOrganization {
        requirePlatformSession(current)
        val normalized = title.trim()
        // Length is counted in code points, so 255 emoji pass even though the String length is
        // 510.
        if (normalized.isEmpty() || normalized.codePointCount(0, normalized.length) > 255) invalidResponse()
        // Every setting id must exist in the snapshot and its value must be accepted before any
        // request is sent.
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
            method = "PUT",
            expectedStatus = 200
        )
        val updated = parsePlatformOrganization(result)
        // The reply must echo the exact title and active flag that were sent.
        if (updated.id != original.id || updated.code != original.code || updated.title != normalized || updated.active != active) invalidResponse()
        return updated
    }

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
        val result = request(
            "organizations/nativeUpdate/${original.id}",
            JSONObject()
                .put("expected_display_name", original.title)
                .put("expected_is_active", original.active)
                .put("display_name", normalized)
                .put("is_active", active),
            current,
            method = "PUT",
            expectedStatus = 200
        )
        val updated = parsePlatformOrganization(result)
        if (updated.id != original.id || updated.code != original.code ||
            updated.title != normalized || updated.active != active) {
            invalidResponse()
        }
        return updated
    }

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
        if (database.isNotEmpty()) body.put("db_name", database)
        val result = request(
            "organizations/nativeCreate",
            body,
            current,
            expectedStatus = 201
        )
        val organization = parsePlatformOrganization(result)
        // When no database name is given, the code "acme-west" is expected to come back as
        // "org_acme_west".
        val expectedDatabase = database.ifEmpty {
            "org_" + code.replace('-', '_')
        }
        if (organization.code != code || organization.title != title ||
            organization.databaseName != expectedDatabase ||
            !organization.active) {
            invalidResponse()
        }
        return organization
    }

    private fun requirePlatformSession(current: Session) {
        // A platform root profile without a non-blank platform session is refused as access
        // denied, not as an invalid response.
        if (!current.profile.isPlatformRoot ||
            current.platformSession.isNullOrBlank()) {
            throw AuthException(AuthFailure.AccessDenied)
        }
    }

    private fun parsePlatformOrganization(
        row: JSONObject
    ): PlatformOrganization {
        val rawId = row.optionalText("id") ?: invalidResponse()
        // The id arrives as text and must parse to a positive Long, so "0" and "-3" are rejected.
        val id = rawId.toLongOrNull()?.takeIf { it > 0 }
            ?: invalidResponse()
        val code = row.optionalText("code") ?: invalidResponse()
        val display = (row.opt("display_name") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: invalidResponse()
        // The flag may be 1 or 0 as Int, Long or String, or a boolean. Anything else, such as
        // "true" or 2, is rejected.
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
}
