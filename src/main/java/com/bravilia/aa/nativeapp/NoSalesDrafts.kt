/*
 * Compares timestamps after integer division of parsed instants by 1,000,000, checks who may reset
 * a check, hashes a wire row into a fingerprint, and recognizes a remote record that confirms a
 * local reset draft.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.security.MessageDigest

internal const val NoSalesReadRevoked = "access:nosales-read:revoked"

/**
 * Equal strings match without parsing, including two nulls; otherwise both must parse. An
 * unparsable or null first value gives false even when the second parses.
 */
internal fun sameNoSalesTimestamp(first: String?, second: String?): Boolean {
    if (first == second) return true
    val parser = NoSalesTimestampParser()
    val firstMillis = parser.instant(first)?.div(1_000_000L) ?: return false
    return firstMillis == parser.instant(second)?.div(1_000_000L)
}

@JvmName("sameNoSalesTimestampAs")
internal fun String?.sameNoSalesTimestamp(other: String?): Boolean = sameNoSalesTimestamp(this, other)

// Сбросить проверку может её автор, администратор или root.
internal fun NoSalesWireRow.canResetCheck(profile: Profile): Boolean =
    checkedAt.isNullOrBlank().not() &&
        (userId == profile.id || profile.adminFlag == true || profile.role == "root")

/**
 * Each field is written as its length, a colon and its text, and null is written as "-:". Null and
 * empty strings therefore hash differently.
 */
internal fun NoSalesWireRow.fingerprint(
    withExclusion: Boolean = false,
    withPrint: Boolean = false
): String {
    val parts = buildList<Any?> {
        add(id); add(productId); add(storeCode); add(showcase); add(priceTag); add(availability)
        // The decimal quantity wins when it is non-null.
        add(requestQuantityDecimal ?: requestQuantity); add(createdAt); add(checkedAt); add(userId)
        add(userName); add(photoUrl)
        // Only the first 10 characters of the exclusion count, so later changes leave the hash
        // unchanged. A null exclusion and an empty one both hash as "0:".
        if (withExclusion) add((excludeUntil ?: "").take(10))
        if (withPrint) {
            add(priceTagType)
            add(priceTagQuantity)
        }
    }
    val payload = parts.joinToString("") { value ->
        // Префикс длины исключает склейку `"1"+"23"` и `"12"+"3"` в одну строку.
        value?.toString()?.let { "${it.length}:$it" } ?: "-:"
    }
    // The result is 64 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(payload.encodeToByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * The range check rejects null, negative values and Long.MAX_VALUE, so adding 1 cannot overflow.
 * For example, resetFromVersion 7 needs remote version 8 with the same id, product and store,
 * synced equal to 1 and every check field cleared.
 */
internal fun NoSalesDraft.confirmedResetBy(remote: NoSalesRemoteRecord): Boolean {
    val sourceVersion = resetFromVersion
        ?.takeIf { it in 0..Long.MAX_VALUE - 1 }
        ?: return false
    val target = remote.row
    return remote.version == sourceVersion + 1L &&
        target.id == recordId &&
        target.productId == product &&
        target.storeCode == store &&
        target.synced == 1 &&
        target.checkedAt == null &&
        target.userId == null &&
        target.userName == null &&
        target.showcase == null &&
        target.priceTag == null &&
        target.availability == null &&
        target.photoUrl == null &&
        target.reportRequestQuantity() == null &&
        target.requestStatus == null &&
        target.priceTagType == null &&
        target.priceTagQuantity == null &&
        target.excludeUntil == null
}
