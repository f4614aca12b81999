/*
 * Parses a live storefront summary from a JSON payload and merges it into a StorefrontEntry. parse
 * rejects payloads without an id or store code, and it leaves negative or unparsable counts null.
 * applyTo then overlays only the non-null fields and keeps the entry's values for the rest.
 */
package com.bravilia.aa.nativeapp

import kotlin.math.abs
import org.json.JSONObject

internal data class StorefrontLiveSummary(
    val id: String,
    val store: String,
    val articles: Int?,
    val faces: Long?,
    val revenue: Double?,
    val hasPhoto: Boolean?,
    val recordedAt: String?,
    val author: String?
) {
    /**
     * A new parser is built on each call. When either timestamp is null, the age check is skipped,
     * so an update without a time is always merged.
     */
    fun applyTo(entry: StorefrontEntry): StorefrontEntry {
        val parser = NoSalesTimestampParser()
        val current = parser.instant(entry.recordedAt)
        val incoming = parser.instant(recordedAt)
        // Ignore updates with an unparseable timestamp or older than the current entry
        if (recordedAt != null && incoming == null || current != null && incoming != null && incoming < current) {
            return entry
        }
        return entry.copy(
            articles = articles ?: entry.articles,
            faces = faces ?: entry.faces,
            revenue = revenue ?: entry.revenue,
            author = author ?: entry.author,
            recordedAt = recordedAt ?: entry.recordedAt,
            hasPhoto = hasPhoto ?: entry.hasPhoto
        )
    }

    companion object {
        fun parse(payload: JSONObject): StorefrontLiveSummary? {
            val id = payload.storefrontText("id") ?: return null
            val store = payload.storefrontText("store_code") ?: return null
            val articles = payload.storefrontText("articles_total")
                ?.toIntOrNull()
                ?.takeIf { it >= 0 }
            val faces = payload.storefrontText("faces_total")
                ?.toLongOrNull()
                ?.takeIf { it >= 0L }
            val revenue = payload.storefrontText("revenue")
                ?.toDoubleOrNull()
                ?.takeIf { abs(it) <= Double.MAX_VALUE }
            val photoValue = payload.opt("has_photo")
            // has_photo accepts a JSON boolean or integer text, where "0" gives false and any
            // other integer gives true. Any other value leaves hasPhoto null.
            val hasPhoto = when (photoValue) {
                is Boolean -> photoValue
                else -> payload.storefrontText("has_photo")?.toIntOrNull()?.let { it != 0 }
            }
            val recordedAt = payload.storefrontText("last_report_at")
            val author = payload.storefrontText("last_report_user")
            return StorefrontLiveSummary(
                id = id,
                store = store,
                articles = articles,
                faces = faces,
                revenue = revenue,
                hasPhoto = hasPhoto,
                recordedAt = recordedAt,
                author = author
            )
        }
    }
}
