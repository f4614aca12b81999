package com.bravilia.aa.nativeapp

/**
 * Where a push of [type] belongs: its organization and, when given, its user. A missing or blank
 * organization or a blank user gives null, so the push is not shown.
 */
@Suppress("UNUSED_PARAMETER")
internal fun pushDestination(type: String?, organization: String?, recipient: String?): PushDestination? {
    val target = organization?.takeIf { it.isNotBlank() } ?: return null
    if (recipient?.isBlank() == true) return null
    return PushDestination(target, recipient)
}
