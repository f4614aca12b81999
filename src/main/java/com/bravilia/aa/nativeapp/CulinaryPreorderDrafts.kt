/*
 * Checks culinary preorder input: which delivery times a day offers, how weight text parses, and
 * whether a session may edit a preorder.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.util.Date

/**
 * Returns an empty list for days rejected by shiftedCulinaryDay or that sort before
 * firstCulinaryPreorderDay, 14:00 alone for today, and both times for other days.
 */
fun allowedCulinaryDeliveryTimes(day: String, now: Date = Date()): List<String> {
    if (shiftedCulinaryDay(day, 0) == null) return emptyList()
    if (day < firstCulinaryPreorderDay(now)) return emptyList()
    return when {
        day != culinaryDay(now) -> listOf("09:00", "14:00")
        else -> listOf("14:00")
    }
}

/**
 * For example, " 1,5" parses to 1.5, while "0" and "1000000.5" give null.
 */
fun culinaryPreorderWeight(input: String): BigDecimal? {
    val raw = input.trim().replace(',', '.')
    if (!raw.matches(Regex("[0-9]{1,7}(?:\\.[0-9]{1,3})?"))) return null
    val parsed = raw.toBigDecimalOrNull() ?: return null
    return parsed.takeIf { it > BigDecimal.ZERO && it <= BigDecimal("1000000") }
}

fun CulinaryPreorder.canEdit(session: Session, now: Date = Date()): Boolean {
    val profile = session.profile
    return !cancelled &&
        version != null &&
        creatorId != null &&
        dueMillis > now.time &&
        (creatorId == profile.id || profile.role in setOf("root", "chef", "sousChef"))
}
