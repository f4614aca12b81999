/*
 * Keeps an in-memory practice copy of no-sales checks for the instruction flow, seeded once from
 * InstructionPracticeData products, stock and checks and keyed by check id. Reads and writes go
 * through entry, which returns a record only when its row belongs to the requested store. save
 * validates the values against stock and validates any photo, then replaces the whole entry. reset
 * clears the row back to unchecked and drops its photo. Photo bytes are copied both when stored
 * and when read, and timestamps are written as Moscow-time strings.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * startedAt fixes createdAt for every seeded row and is the base for each seeded checkedAt offset.
 */
internal class InstructionPractice(
    private val actorName: String,
    startedAt: Long = System.currentTimeMillis()
) {
    /**
     * Pairs a position with optional photo bytes kept only in memory. Seeded entries start with no
     * photo.
     */
    private data class Entry(
        val position: InstructionPracticePosition,
        val photo: ByteArray? = null
    )

    val stores: List<InstructionPracticeData.Store> = InstructionPracticeData.stores

    /**
     * getValue throws if a check names a product, or a store and product stock pair, that the
     * practice data lacks, so the seed data must be consistent.
     */
    private val records = run {
        val products = InstructionPracticeData.products.associateBy { it.id }
        val stock = InstructionPracticeData.stock.associateBy { it.storeCode to it.productId }
        // Computed once, so all seeded rows share the same createdAt.
        val today = practiceDate(startedAt)
        InstructionPracticeData.checks.associateTo(mutableMapOf()) { check ->
            val product = products.getValue(check.productId)
            // checkedAt is startedAt minus checkedHoursAgo hours. For example, 2 hours gives
            // startedAt minus 7,200,000 ms, and null leaves the check unchecked.
            val position = InstructionPracticePosition(
                product = product,
                stock = stock.getValue(check.storeCode to check.productId),
                row = NoSalesWireRow(
                    id = check.id,
                    productId = product.id,
                    barcode = product.barcode,
                    productName = product.name,
                    storeCode = check.storeCode,
                    showcase = check.showcase,
                    priceTag = check.priceTag,
                    availability = check.availability,
                    requestQuantity = check.requestQuantity,
                    createdAt = today,
                    checkedAt = check.checkedHoursAgo?.let { practiceDate(startedAt - it * 3_600_000L) },
                    userId = null,
                    userName = check.checkedByName,
                    photoUrl = check.photoUrl,
                    synced = 1,
                )
            )
            // If check ids repeat, the later check overwrites the earlier one in the map.
            check.id to Entry(position)
        }
    }

    /**
     * Returns a fresh list of the store's positions that pass the filter, sorted by stock ssr,
     * highest first. The sort is stable, so ties keep the map's insertion order.
     */
    fun positions(
        storeCode: String,
        filter: NoSalesFilter = NoSalesFilter.All
    ): List<InstructionPracticePosition> = records.values.asSequence()
        .map(Entry::position)
        .filter { it.row.storeCode == storeCode && filter.matches(it.row) }
        .sortedByDescending { it.stock.ssr }
        .toList()

    /**
     * Returns null both for an unknown id and for an id that belongs to another store.
     */
    fun position(storeCode: String, checkId: String): InstructionPracticePosition? =
        entry(storeCode, checkId)?.position

    /**
     * The caller gets a copy, so changing it leaves the stored bytes unchanged.
     */
    fun photo(storeCode: String, checkId: String): ByteArray? =
        entry(storeCode, checkId)?.photo?.copyOf()

    fun save(
        storeCode: String,
        checkId: String,
        choice: NoSalesChoice,
        photo: ByteArray? = null,
        now: Long = System.currentTimeMillis(),
        removePhoto: Boolean = false
    ): InstructionPracticeSave {
        // An unknown check id, or one from another store, yields Missing before anything is
        // validated.
        val current = entry(storeCode, checkId) ?: return InstructionPracticeSave.Missing
        val position = current.position
        val row = position.row
        // Values are checked before the photo, so a bad choice reports InvalidValues even when the
        // photo is also bad.
        val values = NoSalesValues.validate(choice, position.stock.quantity)
            ?: return InstructionPracticeSave.InvalidValues
        // A photo is validated only when one is supplied. Passing none keeps or removes the
        // current photo.
        if (photo != null && !validPhoto(photo)) return InstructionPracticeSave.InvalidPhoto
        // A new photo wins over removePhoto. With neither, the existing bytes stay.
        val savedPhoto = when {
            photo != null -> photo.copyOf()
            removePhoto -> null
            else -> current.photo
        }
        val photoUrl = when {
            // The URL is built from the check id and the save time, so check "c1" saved at 1000
            // gives "tutorial_photo_c1_1000".
            photo != null -> "tutorial_photo_${checkId}_$now"
            removePhoto -> null
            else -> row.photoUrl
        }
        // The entry is replaced whole.
        records[checkId] = Entry(
            position = position.copy(
                row = row.copy(
                    showcase = values.showcase,
                    priceTag = values.priceTag,
                    availability = values.availability,
                    requestQuantity = values.quantity,
                    checkedAt = practiceDate(now),
                    userId = "instruction-user",
                    userName = actorName,
                    photoUrl = photoUrl,
                    synced = 1,
                    // Request status and collection are kept only while the request quantity is unchanged.
                    requestStatus = if (row.matchesRequestQuantity(values.quantity)) {
                        row.requestStatus
                    } else {
                        null
                    },
                    priceTagType = values.print?.format?.wireName
                        ?: row.priceTagType,
                    priceTagQuantity = values.print?.quantity?.toString()
                        ?: row.priceTagQuantity,
                    pickingCollected = if (row.matchesRequestQuantity(values.quantity)) {
                        row.pickingCollected
                    } else {
                        null
                    },
                )
            ),
            photo = savedPhoto,
        )
        // Saved means the record was replaced. Nothing is sent anywhere.
        return InstructionPracticeSave.Saved
    }

    /**
     * Returns the check to unchecked, dropping the stored photo bytes.
     */
    fun reset(storeCode: String, checkId: String): Boolean {
        // This goes through position, so a check from another store returns false and nothing
        // changes.
        val position = position(storeCode, checkId) ?: return false
        records[checkId] = Entry(
            position.copy(
                row = position.row.copy(
                    showcase = null,
                    priceTag = null,
                    availability = null,
                    requestQuantity = null,
                    checkedAt = null,
                    userId = null,
                    userName = null,
                    photoUrl = null,
                    synced = 1,
                    requestStatus = null,
                    priceTagType = null,
                    priceTagQuantity = null,
                    pickingCollected = null,
                )
            )
        )
        return true
    }

    /**
     * The store check stops one store's screen from reading or changing another store's check by
     * id alone.
     */
    private fun entry(storeCode: String, checkId: String): Entry? =
        records[checkId]?.takeIf { it.position.row.storeCode == storeCode }
}

/**
 * Accepts 3 to 10,485,760 bytes that begin with FF D8 FF, the JPEG start-of-image marker followed
 * by another marker byte.
 */
private fun validPhoto(bytes: ByteArray): Boolean =
    bytes.size in 3..10_485_760 &&
        bytes[0] == 0xff.toByte() &&
        bytes[1] == 0xd8.toByte() &&
        bytes[2] == 0xff.toByte()

/**
 * A new formatter is made on each call. The Moscow time zone keeps the strings the same on every
 * device.
 */
private fun practiceDate(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Europe/Moscow")
    }.format(Date(millis))
