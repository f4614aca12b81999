/*
 * Holds one pending local edit to a no-sales check record and the rules for applying it to server
 * rows. preview builds the row shown before sync, while confirmedBy, confirmedVersionedBy and
 * confirmedFlutterBy decide whether a returned row reflects the edit. flutterSource parses the
 * JSON kept in flutterImport, which confirmedFlutterBy relies on. canSubmitFlutterAgainst checks
 * that the remote row is still unchecked before an imported draft is sent. A draft with
 * resetFromVersion set clears a check instead of filling it.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

data class NoSalesDraft(
    val scope: String,
    val recordId: String,
    val store: String,
    val product: String,
    val operation: String,
    val baseline: String,
    val showcase: Int,
    val priceTag: Int,
    val availability: Int?,
    val quantity: Long?,
    val checkedAt: String,
    val state: String = "Pending",
    val flutterImport: String? = null,
    val resetFromVersion: Long? = null,
    val submittedVersion: Long? = null,
    val localPhoto: String? = null,
    val uploadedPhoto: String? = null,
    val exclusionEdit: String? = null,
    val printFormat: String? = null,
    val printQuantity: Int? = null,
    val removePhoto: Boolean = false,
) {
    /**
     * True for any non-null resetFromVersion, including zero.
     */
    val resetsCheck: Boolean
        get() = resetFromVersion != null

    fun preview(row: NoSalesWireRow, actor: Profile): NoSalesWireRow {
        // && binds tighter than ||, so the row is returned unchanged for any imported draft, and
        // for a reset draft only while its state is "Conflict".
        if (flutterImport != null || resetsCheck && state == "Conflict") return row
        if (resetsCheck) {
            // A reset nulls every check, request, print and exclusion field and sets synced to 0;
            // fields the copy does not name, such as id, store and product, are kept.
            return row.copy(
                showcase = null,
                priceTag = null,
                availability = null,
                requestQuantity = null,
                checkedAt = null,
                userId = null,
                userName = null,
                photoUrl = null,
                requestStatus = null,
                pickingCollected = null,
                priceTagType = null,
                priceTagQuantity = null,
                excludeUntil = null,
                synced = 0,
                showcaseMissing = null,
                priceTagMissing = null,
            )
        }
        // The request status and picking flag survive only when the row's request quantity matches
        // the draft quantity. For exclusionEdit, null keeps the row value, an empty string clears
        // it and any other text replaces it.
        return row.copy(
            showcase = showcase,
            priceTag = priceTag,
            availability = availability,
            requestQuantity = quantity,
            checkedAt = checkedAt,
            userId = actor.id,
            userName = actor.fullName,
            photoUrl = when {
                // Removal wins; otherwise the uploaded URL is preferred over the local path, and
                // the row's existing photo is the fallback.
                removePhoto -> null
                else -> uploadedPhoto ?: localPhoto ?: row.photoUrl
            },
            requestStatus = row.requestStatus.takeIf { row.matchesRequestQuantity(quantity) },
            pickingCollected = row.pickingCollected.takeIf { row.matchesRequestQuantity(quantity) },
            priceTagType = printFormat ?: row.priceTagType,
            priceTagQuantity = printQuantity?.toString() ?: row.priceTagQuantity,
            excludeUntil = if (exclusionEdit == null) row.excludeUntil else exclusionEdit.ifEmpty { null },
            synced = 0,
            showcaseMissing = null,
            priceTagMissing = null,
        )
    }

    /**
     * Every submitted field must be echoed back with synced == 1. The exclusion is compared with
     * only the first 10 characters of excludeUntil, and the print quantity is parsed as an Int. A
     * local photo counts only once its uploaded URL equals the row's photo.
     */
    fun confirmedBy(row: NoSalesWireRow, actor: Profile): Boolean =
        row.id == recordId &&
            row.productId == product &&
            row.storeCode == store &&
            row.showcase == showcase &&
            row.priceTag == priceTag &&
            row.availability == availability &&
            row.matchesRequestQuantity(quantity) &&
            row.checkedAt == checkedAt &&
            row.userId == actor.id &&
            row.synced == 1 &&
            (exclusionEdit == null || exclusionEdit == row.excludeUntil.orEmpty().take(10)) &&
            (printFormat == null || printFormat == row.priceTagType && printQuantity == row.priceTagQuantity?.toIntOrNull()) &&
            (!removePhoto || row.photoUrl.isNullOrBlank()) &&
            (localPhoto == null || uploadedPhoto != null && uploadedPhoto == row.photoUrl)

    fun confirmedVersionedBy(remote: NoSalesRemoteRecord, actor: Profile): Boolean {
        // The range check keeps base + 1 from overflowing; a draft submitted at version 4 is
        // confirmed only by remote version 5.
        val base = submittedVersion?.takeIf { it in 0L..<Long.MAX_VALUE } ?: return false
        return remote.version == base + 1 && confirmedBy(remote.row, actor)
    }

    fun flutterSource(): NoSalesFlutterSource? {
        val json = flutterImport ?: return null
        return try {
            val root = JSONObject(json)
            // A missing or non-Boolean "photo" key makes the whole payload unusable.
            val photo = root.opt("photo") as? Boolean ?: return null
            NoSalesFlutterSource(
                row = NoSalesWireRow.fromSnapshot(root.getJSONObject("row").toMap()),
                localPhoto = photo,
                uploadedPhoto = root.culinaryText("uploadedPhoto"),
            )
        } catch (e: JSONException) {
            // Malformed JSON yields null, so callers treat it like a draft with no import.
            null
        } catch (e: IOException) {
            null
        }
    }

    fun confirmedFlutterBy(row: NoSalesWireRow, actor: Profile): Boolean {
        val source = flutterSource() ?: return false
        // A local photo that was never uploaded cannot be matched against a server URL.
        if (source.localPhoto && source.uploadedPhoto == null) return false
        if (!checkedAt.sameNoSalesTimestamp(row.checkedAt)) return false
        // The draft's checkedAt string is copied in so that confirmedBy's exact comparison passes
        // once sameNoSalesTimestamp has accepted the two values as equal.
        if (!confirmedBy(row.copy(checkedAt = checkedAt), actor)) return false
        val imported = source.row
        // The imported snapshot must still be unsynced and must agree with the server row on
        // identity, creation time, photo and every field the draft itself does not carry.
        return imported.id == row.id &&
            imported.userId == actor.id &&
            imported.synced == 0 &&
            imported.productId == row.productId &&
            imported.storeCode == row.storeCode &&
            imported.createdAt.sameNoSalesTimestamp(row.createdAt) &&
            source.receiptPhoto == row.photoUrl &&
            imported.priceTagType == row.priceTagType &&
            imported.priceTagQuantity == row.priceTagQuantity &&
            imported.excludeUntil == row.excludeUntil &&
            imported.requestStatus == row.requestStatus &&
            imported.showcaseMissing == row.showcaseMissing &&
            imported.priceTagMissing == row.priceTagMissing
    }

    fun canSubmitFlutterAgainst(source: NoSalesFlutterSource, remote: NoSalesRemoteRecord): Boolean {
        val remoteRow = remote.row
        val localRow = source.row
        // Both rows must name this draft's record, and the remote row must still be at version 1
        // with no check, user or photo.
        return remoteRow.id == recordId &&
            remoteRow.storeCode == store &&
            remoteRow.productId == product &&
            localRow.id == recordId &&
            localRow.storeCode == store &&
            localRow.productId == product &&
            remoteRow.checkedAt == null &&
            remoteRow.userId == null &&
            remoteRow.photoUrl == null &&
            remote.version == 1L &&
            localRow.createdAt.sameNoSalesTimestamp(remoteRow.createdAt)
    }

    val importedProductName: String?
        get() = flutterImport?.let {
            try {
                // Yields null when the JSON has no "row" object; a parse failure is caught below.
                JSONObject(it).optJSONObject("row")?.culinaryText("product_name")
            } catch (e: JSONException) {
                null
            }
        }
}

/**
 * JSON nulls become Kotlin null instead of the JSONObject.NULL sentinel.
 */
internal fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> if (isNull(key)) null else opt(key) }
