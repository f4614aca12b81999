/*
 * Turns one snapshot row, a map of loosely typed values keyed by column name, into a
 * NoSalesWireRow, throwing IOException when the id, product id or store code is missing.
 * fromSnapshot reads every column through private helpers that turn empty text into null, accept
 * booleans and comma decimals, and map answer words or whole numbers to small integer codes. The
 * request quantity is stored in at most one form: as a Long when it is a whole number that fits,
 * otherwise as a decimal string.
 */
package com.bravilia.aa.nativeapp.sync

import com.bravilia.aa.nativeapp.NoSalesDailySales
import java.io.IOException
import java.math.BigDecimal

/**
 * Only the fields that fromSnapshot sets are filled by it; totalSales and dailySales stay null
 * there.
 */
data class NoSalesWireRow(
    val id: String,
    val productId: String,
    val barcode: String?,
    val productName: String?,
    val storeCode: String,
    val showcase: Int?,
    val priceTag: Int?,
    val availability: Int?,
    val requestQuantity: Long?,
    val createdAt: String?,
    val checkedAt: String?,
    val userId: String?,
    val userName: String?,
    val photoUrl: String?,
    val synced: Int,
    val requestStatus: String? = null,
    val priceTagType: String? = null,
    val priceTagQuantity: String? = null,
    val pickingCollected: Boolean? = null,
    val showcaseMissing: Boolean? = null,
    val priceTagMissing: Boolean? = null,
    val excludeUntil: String? = null,
    val requestQuantityDecimal: String? = null,
    val totalSales: Double? = null,
    val dailySales: NoSalesDailySales? = null,
) {
    /**
     * Uses the decimal string when it parses and falls back to the whole-number field otherwise.
     */
    fun reportRequestQuantity(): BigDecimal? = requestQuantityDecimal?.toBigDecimalOrNull() ?: requestQuantity?.let { BigDecimal.valueOf(it) }
    /**
     * True only when no decimal form is stored and the Long equals the argument, so two nulls also
     * match.
     */
    fun matchesRequestQuantity(quantity: Long?): Boolean =
        requestQuantityDecimal == null && requestQuantity == quantity

    companion object {
        fun fromSnapshot(row: Map<String, Any?>): NoSalesWireRow {
            // Only showcase passes visibility, so only it can get the codes 2 and 3.
            val showcase = answer(row, "showcase", visibility = true)
            val priceTag = answer(row, "price_tag")
            // The raw column wins whenever it parses.
            val requestQuantityValue = decimal(row, "request_quantity_raw")
                ?: decimal(row, "request_quantity")
            // Values were stripped of trailing zeros, so "100.0" becomes scale -2 and then 100L,
            // while "12,50" becomes 12.5 with scale 1 and stays decimal.
            val requestQuantity = requestQuantityValue
                ?.takeIf { it.scale() <= 0 }
                ?.toPlainString()
                ?.toLongOrNull()
            // Set only when no Long was made, for a fraction or a value too large for Long.
            val requestQuantityDecimal = requestQuantityValue
                ?.takeIf { requestQuantity == null }
                ?.toString()
            return NoSalesWireRow(
                id = text(row, "id") ?: throw IOException("Missing No Sales id"),
                productId = text(row, "product_id") ?: throw IOException("Missing No Sales product id"),
                barcode = text(row, "product_barcode"),
                productName = text(row, "product_name"),
                storeCode = text(row, "store_code") ?: throw IOException("Missing No Sales store"),
                showcase = showcase,
                priceTag = priceTag,
                availability = answer(row, "availability"),
                requestQuantity = requestQuantity,
                createdAt = text(row, "created_at"),
                checkedAt = text(row, "checked_at"),
                userId = text(row, "user_id"),
                userName = text(row, "user_full_name"),
                photoUrl = text(row, "photo_url"),
                synced = number(row, "is_synced")?.toInt() ?: 0,
                requestStatus = text(row, "request_status"),
                priceTagType = text(row, "price_tag_type"),
                priceTagQuantity = text(row, "price_tag_qty"),
                pickingCollected = row["picking_collected"] as? Boolean,
                showcaseMissing = numericZeroOverride(row, "showcase", showcase),
                priceTagMissing = numericZeroOverride(row, "price_tag", priceTag),
                excludeUntil = text(row, "exclude_until"),
                requestQuantityDecimal = requestQuantityDecimal,
            )
        }

        /**
         * An empty string is treated as missing.
         */
        private fun text(row: Map<String, Any?>, key: String): String? =
            row[key]?.toString()?.takeIf(String::isNotEmpty)

        // Parses a decimal of bounded length and scale, accepting a comma as separator.
        private fun decimal(row: Map<String, Any?>, key: String): BigDecimal? {
            val value = row[key] ?: return null
            // Booleans count as 1 and 0.
            if (value == true) return BigDecimal.ONE
            if (value == false) return BigDecimal.ZERO
            val raw = value.toString().trim()
            // Text longer than 64 characters is refused before parsing.
            if (raw.length > 64) return null
            val parsed = raw.replace(',', '.').toBigDecimalOrNull() ?: return null
            // A scale outside -18..18 gives null rather than an extreme value.
            return parsed.stripTrailingZeros()
                .takeIf { it.scale() in -18..18 }
        }

        /**
         * Numbers are cut to a Long by toLong, but text must be a plain integer, so "1.0" gives
         * null.
         */
        private fun number(row: Map<String, Any?>, key: String): Long? {
            val value = row[key]
            return when (value) {
                is Number -> value.toLong()
                is Boolean -> if (value) 1L else 0L
                else -> value?.toString()?.toLongOrNull()
            }
        }

        // Whether the stored value is a numeric zero, reported only when it disagrees with the parsed answer.
        private fun numericZeroOverride(
            row: Map<String, Any?>,
            key: String,
            answer: Int?,
        ): Boolean? {
            // For example, a stored string "0" parses to answer 0 but is not a Number, so the
            // result is false; a stored 0 with answer 0 gives null.
            val explicitZero = (row[key] as? Number)?.toDouble() == 0.0
            return explicitZero.takeIf { it != (answer == 0) }
        }

        private fun answer(
            row: Map<String, Any?>,
            key: String,
            visibility: Boolean = false,
        ): Int? {
            // A raw value that is blank after trimming falls back to the plain column.
            val raw = text(row, "${key}_raw")?.trim()?.takeIf { it.isNotEmpty() }
                ?: text(row, key)?.trim()
                ?: return null
            // Matching ignores case; other text counts only if it is a finite whole number, so
            // "2,0" gives 2 and "2.5" gives null.
            return when (raw.lowercase()) {
                "да", "есть", "виден", "true", "верный" -> 1
                "нет", "нет на складе", "отсутствует", "отсутствует или неверный", "false", "неверный" -> 0
                "замиксовано", "замиксован" -> if (visibility) 2 else null
                "не виден" -> if (visibility) 3 else null
                else -> raw.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it == it.toInt().toDouble() }?.toInt()
            }
        }
    }
}
