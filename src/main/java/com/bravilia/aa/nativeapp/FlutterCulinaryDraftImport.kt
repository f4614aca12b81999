/*
 * Moves pending culinary drafts left by the Flutter app into the Room database. readPending checks
 * that the Flutter session matches the current profile and collects the Flutter shared-preference
 * payloads whose JSON-array key names this profile. It passes them to the preorder and overview
 * imports, then walks each payload's rows. Each row goes through parseDraft: interim rows are
 * merged into the interim photo store, and other slots go through importCheckpoint, which writes
 * at most once per scope and operation inside a transaction. flutterImage resolves photo files
 * under the Flutter data directory, and copies use name-based UUIDs so the same row always maps to
 * the same local name.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.util.Base64
import androidx.room.withTransaction
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class FlutterCulinaryDraftImport(
    private val context: Context,
    private val endpoint: String,
    private val database: SessionDatabase,
    private val photos: CulinaryPhotoFiles,
) {
    private val interims = database.culinaryInterims()
    private val drafts = database.culinaryDrafts()

    /**
     * Returns without writing when there is no Flutter session, when the profile is a platform
     * root or its organization is "root" or "master", when no auth base URL is stored, or when a
     * platform root username is stored.
     */
    suspend fun readPending(session: Session, flutterSession: Session?) {
        val profile = session.profile
        flutterSession ?: return
        // Copying fullName over lets the two profiles compare equal when they differ only in
        // display name; any other difference stops the import.
        val rejoin = flutterSession.profile.copy(fullName = profile.fullName)
        if (
            rejoin != profile ||
            profile.isPlatformRoot ||
            profile.organization == "root" ||
            profile.organization == "master"
        ) {
            return
        }
        val values = context
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .all
        val baseUrl = values["flutter.auth_base_url"] as? String ?: return
        val rootUsername = values["flutter.platform_root_username"] as? String
        if (!rootUsername.isNullOrBlank()) return

        val prefix = "flutter.culinary:v1:"
        // Only string values under the v1 prefix whose key suffix passes isFlutterOwner for this
        // base URL and profile are kept, and values that are not valid JSON objects are dropped
        // silently.
        val payloads = values.entries
            .mapNotNull { (key, value) ->
                if (!key.startsWith(prefix) || value !is String) return@mapNotNull null
                if (!isFlutterOwner(key.removePrefix(prefix), baseUrl, profile)) {
                    return@mapNotNull null
                }
                runCatching { JSONObject(value) }.getOrNull()
            }
        if (payloads.isEmpty()) return
        database.importFlutterPreorders(endpoint, session, flutterSession, payloads)
        database.importFlutterCulinaryOverviews(endpoint, session, flutterSession, payloads)

        // The scope from endpoint and session is attached to every parsed draft and is the key for
        // interim lookups.
        val scope = culinaryScope(endpoint, session)
        for (payload in payloads) {
            val entries = payload.optJSONArray("rows") ?: continue
            for (index in 0 until entries.length()) {
                val json = entries.optJSONObject(index) ?: continue
                // Rows whose slot string matches no CulinarySlot wire value are skipped, as are
                // rows that parseDraft rejects.
                val slot = CulinarySlot.entries.firstOrNull { it.wire == json.optString("slot") }
                    ?: continue
                val draft = parseDraft(scope, profile, slot, json) ?: continue
                val photoFile = json.opt("_photo_file") as? String
                // Non-interim rows are imported as checkpoints; interim rows go to the
                // interim photo store.
                if (slot != CulinarySlot.Interim) {
                    importCheckpoint(session, draft, photoFile)
                    continue
                }
                // The entry id must be a canonical UUID and is lowercased, so upper- and
                // lower-case spellings address the same interim record.
                val entry = json.optString("entry_id").takeIf { uuid(it) != null }
                    ?.lowercase(Locale.ROOT) ?: continue
                val record = CulinaryInterimPhoto(entry, draft)
                val current = interims.photo(scope, record.entry)
                // An existing record is revisited only while it is unsettled, carries the same
                // operation and is still waiting for its photo; in every other case the stored
                // version is kept.
                if (
                    current != null &&
                    (
                        current.settled ||
                            current.draft.operation != record.draft.operation ||
                            current.draft.state != CulinaryDraftStatus.PhotoUnavailable
                        )
                ) {
                    continue
                }
                val prepared = photoFile?.let { flutterImage(profile, it) }
                // A revisit only helps if a photo can now be supplied, while a first import is
                // saved even without one.
                if (current != null && prepared == null) continue
                // nameUUIDFromBytes yields the same UUID for the same entry and operation, so
                // repeated runs target the same local photo name.
                val photoPath = "Flutter interim:${record.entry}:${record.draft.operation}"
                    .encodeToByteArray()
                    .let { java.util.UUID.nameUUIDFromBytes(it).toString() }
                val copied = if (prepared == null) {
                    null
                } else {
                    try {
                        photos.copyPrepared(session, photoPath, prepared)
                    } catch (e: IOException) {
                        // A failed copy skips the row and leaves any stored record unchanged.
                        continue
                    }
                }
                val durable = record.draft.copy(localPhoto = if (copied != null) photoPath else null)
                // A draft that still reports no photo is stored as PhotoUnavailable, the one state
                // that lets a later run fill the photo in.
                val resolved = durable.copy(
                    state = if (durable.hasPhoto) durable.state else CulinaryDraftStatus.PhotoUnavailable,
                )
                interims.save(record.copy(draft = resolved))
            }
        }
    }

    private suspend fun importCheckpoint(
        session: Session,
        draft: CulinaryDraft,
        photoFile: String?,
    ) {
        // Checks and writes share one transaction. A row is skipped if its operation was already
        // imported for this scope, or if a draft or posting already exists for the same scope,
        // day, store, product and slot.
        database.withTransaction {
            if (drafts.importedFromFlutter(draft.scope, draft.operation)) return@withTransaction
            if (
                drafts.draft(
                    draft.scope,
                    draft.day,
                    draft.store,
                    draft.product,
                    draft.slot,
                ) != null
            ) {
                return@withTransaction
            }
            if (
                drafts.posting(
                    draft.scope,
                    draft.day,
                    draft.store,
                    draft.product,
                    draft.slot,
                ) != null
            ) {
                return@withTransaction
            }
            // Reset drafts ignore the photo file. If a named file cannot be resolved and the row
            // has no uploaded photo, it is skipped without an import record, so a later run tries
            // again.
            val prepared = photoFile?.takeIf { !draft.reset }?.let {
                flutterImage(session.profile, it)
            }
            if (photoFile != null && prepared == null && draft.photo.isEmpty() && !draft.reset) {
                return@withTransaction
            }
            // The checkpoint photo name depends only on the operation, so a retry copies to the
            // same name.
            val copied = prepared?.let {
                java.util.UUID.nameUUIDFromBytes(
                    "Flutter checkpoint:${draft.operation}".encodeToByteArray(),
                ).toString()
            }
            if (prepared != null && copied != null) {
                try {
                    photos.copyPrepared(session, copied, prepared)
                } catch (e: IOException) {
                    // A copy failure abandons the row without saving or recording it, leaving it
                    // to be retried later.
                    return@withTransaction
                }
            }
            drafts.save(draft.copy(localPhoto = copied))
            drafts.recordFlutterImport(
                FlutterCulinaryDraftImportRecord(draft.scope, draft.operation),
            )
        }
    }

    /**
     * Accepts only culinary_photos/<org>/<id>/<uuid>.jpg, with org and id in URL-safe, padded
     * Base64 (organization "acme" becomes "YWNtZQ=="). A path without the prefix fails the
     * equality check because removePrefix leaves it unchanged, and a name with extra slashes fails
     * the UUID check.
     */
    private fun flutterImage(profile: Profile, photoFile: String): File? {
        fun encode(value: String) = Base64.encodeToString(
            value.encodeToByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
        val prefix = "culinary_photos/${encode(profile.organization)}/${encode(profile.id)}"
        val name = photoFile.removePrefix("$prefix/")
        val id = name.removeSuffix(".jpg")
        if (
            photoFile != "$prefix/$name" ||
            !name.endsWith(".jpg") ||
            uuid(id) == null
        ) {
            return null
        }
        // Comparing canonical paths rejects a file reached through a symlink or relative segment
        // that resolves elsewhere. The target must be a regular file, and an I/O error while
        // resolving gives null.
        val root = File(context.dataDir, "app_flutter")
        return try {
            val file = File(root, photoFile)
            file.takeIf { it.canonicalFile == File(root.canonicalFile, photoFile) && it.isFile }
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        /**
         * The key must parse as a 13-element JSON array. Positions 0 to 7 must equal origin,
         * organization, id, username, store code, role, true and false, and a null profile value
         * requires a JSON null there. Positions 8 to 11 must be Booleans of any value, and
         * position 12 must be null.
         */
        fun isFlutterOwner(
            key: String,
            origin: String,
            profile: Profile,
        ): Boolean {
            val scope = runCatching { JSONArray(key) }.getOrNull() ?: return false
            val expected = listOf(
                origin,
                profile.organization,
                profile.id,
                profile.username,
                profile.storeCode,
                profile.role,
                true,
                false,
            )
            if (scope.length() != 13) return false
            return expected.indices.all { index ->
                expected[index]?.let { it == scope.opt(index) } ?: scope.isNull(index)
            } && (8..11).all { scope.opt(it) is Boolean } && scope.isNull(12)
        }

        /**
         * Allowed base operation ids are 1 to 128 letters, digits, underscores, dots, colons or
         * hyphens.
         */
        private val BaseOperation = "[A-Za-z0-9_.:-]{1,128}".toRegex()

        /**
         * Returns null unless _pending is the Boolean true (the string "true" does not count), and
         * also for interim rows marked as reset.
         */
        fun parseDraft(
            scope: String,
            profile: Profile,
            slot: CulinarySlot,
            row: JSONObject,
        ): CulinaryDraft? {
        if (row.opt("_pending") != true) return null
        val reset = row.opt("_reset") == true
        if (slot == CulinarySlot.Interim && reset) return null
        val day = row.optString("report_date")
        // The report date must come back unchanged from shiftedCulinaryDay with a zero shift,
        // which rejects any text that function would rewrite.
        if (shiftedCulinaryDay(day, 0) != day) return null
        val store = row.optString("store_code").takeIf(::validField) ?: return null
        val product = row.optString("product_id").takeIf(::validField) ?: return null
        val operation = row.optString("operation_id").takeIf { uuid(it) != null } ?: return null
        // Version is read through its string form, so 3 passes, but 3.0 becomes "3.0" and is
        // rejected. Int.MAX_VALUE itself is excluded.
        val version = row.opt("version")?.toString()?.toIntOrNull()
            ?.takeIf { it in 0 until Int.MAX_VALUE } ?: return null
        val capturedLiteral = row.optString("captured_at")
        // Checkpoints need a captured_at of at least 19 characters. The parsed value divided by
        // 1000 is used as epoch milliseconds, and the culinary day of that moment must equal
        // report_date.
        if (slot != CulinarySlot.Interim && capturedLiteral.length < 19) return null
        val captured = NoSalesTimestampParser().instant(capturedLiteral)?.div(1000) ?: return null
        if (culinaryDay(Date(captured)) != day) return null

        // A missing or null stock gives no stock. Otherwise it must lie between 0 and 999999999999
        // with at most six decimals after trailing zeros are stripped: "1.2500000" is stored as
        // "1.25", "100" strips to 1E+2 but is stored as "100", and "0.0000001" is rejected.
        val stock = when {
            row.isNull("stock") -> null
            else -> (row.opt("stock") ?: return null).toString().toBigDecimalOrNull()
                ?.takeIf {
                    it.signum() >= 0 &&
                        it <= BigDecimal("999999999999") &&
                        it.stripTrailingZeros().scale() <= 6
                }
                ?: return null
        }

        val uploaded = row.opt("photo_url") as? String
        // An interim row with an untrusted photo URL is kept, but the URL is dropped.
        val photo = uploaded?.takeIf {
            trustedCulinaryUpload(it, profile.organization)
        }.orEmpty()
        // A non-interim row whose photo URL is not a trusted upload is rejected.
        if (slot != CulinarySlot.Interim && !uploaded.isNullOrEmpty() && photo.isEmpty()) {
            return null
        }
        // A conflict takes precedence over a required stock confirmation.
        val status = when {
            row.opt("_conflict") == true -> CulinaryDraftStatus.Conflict
            // ConfirmStock is chosen only for non-interim rows whose flag is exactly the string
            // positive_reference.
            slot != CulinarySlot.Interim && row.opt("_stock_confirmation_required") == "positive_reference" -> {
                CulinaryDraftStatus.ConfirmStock
            }
            else -> CulinaryDraftStatus.Local
        }
        // A base operation is read only for non-interim rows, and one that does not match
        // BaseOperation rejects the whole row.
        val base = (row.opt("_base_operation_id") as? String)
            ?.takeIf { slot != CulinarySlot.Interim }
        if (base != null && !BaseOperation.matches(base)) return null
        // An absent, non-integer or negative summary floor becomes null instead of rejecting the
        // row.
        val floor = row.opt("_summary_floor")?.toString()?.toIntOrNull()
            ?.takeIf { it >= 0 }
        // Interim rows carry no summary floor.
        return CulinaryDraft(
            scope = scope,
            day = day,
            store = store,
            product = product,
            slot = slot.wire,
            version = version,
            baseOperation = base,
            operation = operation,
            capturedAt = captured,
            stock = stock?.stripTrailingZeros()?.toPlainString(),
            reset = reset,
            state = status,
            photo = photo,
            confirmedStock = slot != CulinarySlot.Interim &&
                row.opt("_stock_confirmed") == true,
            summaryFloor = if (slot == CulinarySlot.Interim) null else floor,
        )
        }

        /**
         * A field must be non-blank, at most 64 characters and free of ISO control characters.
         */
        private fun validField(value: String) =
            value.isNotBlank() && value.length <= 64 && value.none { it.isISOControl() }

        /**
         * Requires the canonical 36-character form: "1-2-3-4-5" parses but prints as
         * 00000001-0002-0003-0004-000000000005, so it is rejected.
         */
        private fun uuid(value: String) = runCatching { UUID.fromString(value) }.getOrNull()
            ?.takeIf { it.toString().equals(value, ignoreCase = true) }
    }
}
