package com.bravilia.aa.nativeapp

/**
 * Picks the Russian plural form for this count: [one] for 1, 21, 101…, [few] for 2–4, 22–24…,
 * [many] for the rest, including 11–14 and 111–114.
 */
internal fun <T> Int.russianCountForm(one: T, few: T, many: T): T {
    val n = kotlin.math.abs(this)
    return when {
        n % 100 in 11..14 -> many
        n % 10 == 1 -> one
        n % 10 in 2..4 -> few
        else -> many
    }
}
