package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import org.json.JSONObject

internal val NoSalesWireRow.positionId: NoSalesPositionId
    get() = NoSalesPositionId(storeCode, productId)

/**
 * Accepts a trimmed non-blank string or an Int/Long number as text. Anything else, including
 * doubles and JSON null, yields null.
 */
internal fun JSONObject.lockId(key: String): String? =
    when (val value = opt(key)) {
        is String -> value.trim().takeIf { it.isNotEmpty() }
        is Int, is Long -> value.toString()
        else -> null
    }

// Every organization code present must match; having none is accepted only when not required.
internal fun JSONObject.hasScope(organization: String, required: Boolean): Boolean {
    // Both key spellings are read, so a row carrying both needs each to equal the organization.
    val orgCodes = listOfNotNull(opt("org_code"), opt("orgCode"))
    return (!required || orgCodes.isNotEmpty()) &&
        orgCodes.all { it == organization }
}
