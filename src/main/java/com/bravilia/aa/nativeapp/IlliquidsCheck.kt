/*
 * Builds an illiquids check from a JSON object, throwing IOException when store, article or a
 * valid report day is missing. The check also derives a checked flag and a photo-eligibility flag
 * from its fields, and a separate helper prints stock quantities without trailing zeros.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

import java.io.IOException

import org.json.JSONObject

data class IlliquidsCheck(
    val scope: String,
    val store: String,
    val article: String,
    val day: String,
    val productName: String?,
    val networkSsr: String?,
    val checkedAt: String?,
    val manager: String?,
    val photo: String?,
    val showcase: Int?,
    val priceTag: Int?,
    val availability: Long?,
    val tagType: String?,
    val tagQuantity: Long?,
    val hasExclusion: Boolean,
    val excludedUntil: String?,
    val quarantine: Int = 0,
    val requestQuantity: Long? = null,
    val revision: String? = null,
) {
    val checked: Boolean get() = checkedAt != null
    /**
     * False only when showcase is 0 or 3, priceTag is 0 and availability is 0; a null in any of
     * the three makes it true, so showcase 3, priceTag 0 and availability null gives true.
     */
    val photoEligible: Boolean
        get() = !((showcase == 0 || showcase == 3) && priceTag == 0 && availability == 0L)

    companion object {
        // Numeric fields that do not parse become null, quarantine falls back to 0, and revision
        // is never set here, so it stays null.
        fun fromWire(scope: String, input: JSONObject): IlliquidsCheck {
            fun required(key: String) = input.illiquidsText(key) ?: throw IOException("Missing illiquids field $key")

            val day = required("report_date").takeIf { it.isIlliquidsDay() }
                ?: throw IOException("Invalid illiquids day")
            // An exclude_until value that fails isIlliquidsDay becomes null here, yet hasExclusion
            // below only checks whether the key is present, so hasExclusion can be true while
            // excludedUntil is null.
            val excluded = input.illiquidsText("exclude_until")?.takeIf { it.isIlliquidsDay() }
            return IlliquidsCheck(
                scope = scope,
                store = required("store_code"),
                article = required("product_id"),
                day = day,
                productName = input.illiquidsText("product_name"),
                networkSsr = input.illiquidsText("network_ssr"),
                checkedAt = input.illiquidsText("checked_at"),
                manager = input.illiquidsText("manager_name"),
                photo = input.illiquidsText("photo_url"),
                showcase = input.illiquidsText("showcase")?.toIntOrNull(),
                priceTag = input.illiquidsText("price_tag")?.toIntOrNull(),
                availability = input.illiquidsText("availability")?.toLongOrNull(),
                tagType = input.illiquidsText("price_tag_type"),
                tagQuantity = input.illiquidsText("price_tag_qty")?.toLongOrNull(),
                hasExclusion = input.has("exclude_until"),
                excludedUntil = excluded,
                quarantine = input.illiquidsText("quarantine")?.toIntOrNull() ?: 0,
                requestQuantity = input.illiquidsText("request_quantity")?.toLongOrNull(),
            )
        }
    }
}

/**
 * BigDecimal.valueOf uses the double's shortest decimal text, so 1.50 gives "1.5" and 1000.0 gives
 * "1000" rather than "1E+3".
 */
fun stockQuantity(value: Double): String =
    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
