/*
 * Provides shared helpers for composing notes: attachment size and photo count limits, day
 * formatting for deadlines, a short Russian weekday-and-month label, and the filter that turns an
 * employee JSON array into note recipients.
 */
@file:JvmName("NoteCreationKt")

package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * 20971520 bytes is 20 × 1024 × 1024, that is 20 MiB.
 */
const val NOTE_ATTACHMENT_MAX_BYTES = 20971520L

const val NOTE_PHOTO_LIMIT = 5

/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
 */
private val noteWeekdays = listOf("Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб")

/**
 * Indexed directly by the zero-based Calendar.MONTH.
 */
private val noteMonths = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

/**
 * Locale.US keeps the digits ASCII whatever the device locale is.
 */
fun noteDate(at: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at)

/**
 * Example: a Calendar set to Monday the 5th of March yields "Пн, 5 мар".
 */
fun noteDeadlineLabel(date: Calendar): String =
    "${noteWeekdays[date[Calendar.DAY_OF_WEEK] - 1]}, ${date[Calendar.DAY_OF_MONTH]} ${noteMonths[date[Calendar.MONTH]]}"

/** Активные сотрудники организации профиля, кроме него самого и сотрудников неизвестных магазинов; дубли по id отбрасываются. */
fun JSONArray.noteRecipients(profile: Profile, stores: List<StoreSnapshot>): List<NoteRecipient> {
    // Maps each store code to its title, used both to check membership and as the last fallback
    // for the store name.
    val names = stores.associate { it.code to it.title }
    return (0 until length()).mapNotNull { index ->
        val row = optJSONObject(index) ?: return@mapNotNull null
        // The active flag is accepted as a camelCase boolean, a snake_case boolean, or the integer
        // 1.
        val active = row.optBoolean("isActive") || row.optBoolean("is_active") || row.optInt("is_active") == 1
        if (row.storefrontText("org_code") != profile.organization || !active) return@mapNotNull null
        val id = row.storefrontText("id") ?: return@mapNotNull null
        if (id == profile.id) return@mapNotNull null
        // camelCase keys are tried before snake_case ones here and in the store fields below.
        val name = row.storefrontText("fullName") ?: row.storefrontText("full_name") ?: return@mapNotNull null
        val store = row.storefrontText("storeCode") ?: row.storefrontText("store_code")
        // Employees with no store code are kept, and only codes missing from the snapshots are
        // rejected.
        if (store != null && store !in names) return@mapNotNull null
        // distinctBy keeps the first row seen for each id.
        NoteRecipient(id, name, store, row.storefrontText("storeName") ?: row.storefrontText("store_name") ?: names[store])
    }.distinctBy { it.id }
}
