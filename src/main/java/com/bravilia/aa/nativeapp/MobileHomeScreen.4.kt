package com.bravilia.aa.nativeapp

/**
 * Lowercases the role and looks for either substring. A match gives the promoter label. Anything
 * else, including an empty role, gives null and no badge.
 */
fun homeRole(role: String): Int? {
    val normalized = role.lowercase()
    return if (normalized.contains("промоут") || normalized.contains("promo")) {
        R.string.home_role_promoter
    } else {
        null
    }
}
