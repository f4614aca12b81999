/*
 * Holds one locally kept illiquid-product check that can be turned into a JSON upload payload,
 * compared against a check returned later, or shown as a preview check. The payload and the
 * receipt comparison apply the same photo-dependent quarantine rule, so a saved draft and its
 * matching receipt agree field for field.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class IlliquidsDraft(
    val scope: String,
    val store: String,
    val article: String,
    val day: String,
    val revision: String,
    val name: String,
    val manager: String,
    val checkedAt: String,
    val networkSsr: Double?,
    val showcase: Int,
    val priceTag: Int,
    val availability: Long?,
    val requestQuantity: Long?,
    val quarantine: Int,
    val excludedUntil: String?,
    val tagType: String?,
    val tagQuantity: Long?,
    val photoId: String?,
    val photoUrl: String?,
    val attempted: Boolean = false,
) {
    /**
     * True as soon as either a local photo id or an uploaded URL exists, even before any upload.
     */
    val hasPhoto: Boolean get() = photoId != null || photoUrl != null

    fun payload(): JSONObject = JSONObject().apply {
        put("store_code", store)
        put("product_id", article)
        put("report_date", day)
        put("checked_at", checkedAt)
        // Null values are written as JSONObject.NULL, so the key is still sent with a JSON null
        // instead of being dropped.
        put("network_ssr", networkSsr ?: JSONObject.NULL)
        put("showcase", showcase)
        put("price_tag", priceTag)
        put("availability", availability ?: JSONObject.NULL)
        put("request_quantity", requestQuantity ?: JSONObject.NULL)
        // Once a photo URL is set, quarantine is always sent as 0; for example, quarantine 1 with
        // photoUrl set sends 0.
        put("quarantine", if (photoUrl == null) quarantine else 0)
        put("exclude_until", excludedUntil ?: JSONObject.NULL)
        put("price_tag_type", tagType ?: JSONObject.NULL)
        // Unlike the other optional fields, price_tag_qty is left out entirely when null.
        tagQuantity?.let { put("price_tag_qty", it) }
        put("photo_url", photoUrl ?: JSONObject.NULL)
        put("validation_version", 3)
    }

    /**
     * Every compared field must be equal, but a null tagQuantity in the draft accepts any quantity
     * on the receipt.
     */
    fun matchesReceipt(check: IlliquidsCheck): Boolean =
        check.store == store &&
            check.article == article &&
            check.day == day &&
            check.checkedAt == checkedAt &&
            check.manager == manager &&
            check.showcase == showcase &&
            check.priceTag == priceTag &&
            check.availability == availability &&
            check.requestQuantity == requestQuantity &&
            check.tagType == tagType &&
            (tagQuantity == null || check.tagQuantity == tagQuantity) &&
            check.photo == photoUrl &&
            check.excludedUntil == excludedUntil &&
            check.quarantine == if (photoUrl == null) quarantine else 0

    /**
     * Without a URL, the photo shows as "local:" plus the photo id; quarantine is not zeroed here,
     * and hasExclusion is always true.
     */
    fun preview(): IlliquidsCheck = IlliquidsCheck(
        scope = scope,
        store = store,
        article = article,
        day = day,
        productName = name,
        networkSsr = networkSsr?.toString(),
        checkedAt = checkedAt,
        manager = manager,
        photo = photoUrl ?: photoId?.let { "local:$it" },
        showcase = showcase,
        priceTag = priceTag,
        availability = availability,
        tagType = tagType,
        tagQuantity = tagQuantity,
        hasExclusion = true,
        excludedUntil = excludedUntil,
        quarantine = quarantine,
        requestQuantity = requestQuantity,
    )
}
