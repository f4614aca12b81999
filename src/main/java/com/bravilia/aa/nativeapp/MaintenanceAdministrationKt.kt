/*
 * Builds a status only when success is true, matchesOrganization accepts the organization and
 * active is a Boolean; a missing message becomes empty.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

fun JSONObject.maintenanceStatus(organization: String): MaintenanceStatus? =
    if (opt("success") == true && matchesOrganization(organization, false)) {
        val active = opt("active") as? Boolean
        val message = opt("message") as? String
        if (active != null) MaintenanceStatus(active, message.orEmpty()) else null
    } else {
        null
    }
