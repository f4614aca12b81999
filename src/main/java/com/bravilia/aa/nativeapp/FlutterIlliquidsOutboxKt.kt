/*
 * Turns one stored JSON row into an IlliquidsDraft for the outbox, returning null as soon as any
 * check fails, without saying why. The row must be pending, owned by the profile and at validation
 * version 3. It must also agree with what IlliquidsCheck.fromWire parses from it.
 */
@file:JvmName("FlutterIlliquidsOutboxKt")

package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONObject

const val FlutterIlliquidsRevisionPrefix = "flutter:"

fun parseFlutterIlliquidsDraft(
    row: JSONObject,
    scope: String,
    profile: Profile,
    latest: String,
): IlliquidsDraft? {
    if (row.opt("_pending") != true || row.opt("_owner_user_id") != profile.id || row.opt("validation_version") != 3) return null
    // Revisions must be two digit runs joined by a colon, such as 12:3.
    val revision = (row.opt("_local_revision") as? String)
        ?.takeIf { it.matches(Regex("[0-9]+:[0-9]+")) } ?: return null
    val check = try {
        IlliquidsCheck.fromWire(scope, row)
    } catch (e: IOException) {
        return null
    }
    if (row.opt("store_code") != check.store ||
        row.opt("product_id") != check.article ||
        row.opt("report_date") != check.day ||
        check.store.length > 100 ||
        check.article.length > 100
    ) return null
    val checkedAt = check.checkedAt ?: return null
    // With both in yyyy-MM-dd HH:mm:ss layout, text order matches time order, and the date part
    // must also equal the report day.
    if (checkedAt > latest || checkedAt.substringBefore(' ') != check.day) return null
    if (!checkedAt.substringAfter(' ').matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]"))) return null
    val showcase = check.showcase?.takeIf { it in 0..3 } ?: return null
    val priceTag = check.priceTag?.takeIf { it in 0..1 } ?: return null
    val quarantine = (row.opt("quarantine") as? Int)?.takeIf { it in 0..3 } ?: return null
    // A field that is present and not JSON null must parse to a non-negative value, so -1 rejects
    // the row, while an absent field is accepted.
    if (row.opt("availability") != null && !row.isNull("availability") && (check.availability ?: -1L) < 0L
        || (row.opt("request_quantity") != null && !row.isNull("request_quantity") && (check.requestQuantity ?: -1L) < 0L)
        || (row.opt("exclude_until") != null && !row.isNull("exclude_until") && check.excludedUntil == null)
    ) return null
    // networkSsr accepts a comma decimal, so 12,5 becomes 12.5, while negative or unparsable
    // values become null rather than rejecting the row.
    return IlliquidsDraft(
        scope = scope,
        store = check.store,
        article = check.article,
        day = check.day,
        revision = "$FlutterIlliquidsRevisionPrefix$revision",
        name = check.productName ?: "",
        manager = profile.fullName.trim(),
        checkedAt = checkedAt,
        networkSsr = check.networkSsr?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 },
        showcase = showcase,
        priceTag = priceTag,
        availability = check.availability,
        requestQuantity = check.requestQuantity,
        quarantine = quarantine,
        excludedUntil = check.excludedUntil,
        tagType = check.tagType,
        tagQuantity = check.tagQuantity,
        photoId = null,
        photoUrl = check.photo?.takeIf { illiquidsPhotoMatches(profile.organization, check.store, check.article, check.day, it) },
    )
}
