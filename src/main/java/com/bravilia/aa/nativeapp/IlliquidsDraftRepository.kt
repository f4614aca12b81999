/*
 * Stages illiquids checks as local drafts and later sends them to the server. `stage` validates
 * the editor and its photo evidence, then replaces any draft for the same scope, store, article
 * and day in one transaction. `sync` holds a mutex while it imports entries from the Flutter
 * outbox (only in loopback fixture mode) and sends the stored drafts two at a time. `send` uploads
 * the photo, checks whether an earlier attempt already produced a receipt, marks the save, calls
 * the API, and passes the result to `confirm`. The DAO calls keyed by revision return row counts,
 * and a count of zero stops the work on that draft.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class IlliquidsDraftRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val files: CulinaryPhotoFiles,
    private val endpoint: String,
    private val flutter: FlutterIlliquidsOutbox,
    private val history: IlliquidsHistoryRepository,
) {
    private val dao = database.illiquidsDrafts()
    /**
     * Makes overlapping `sync` calls run one after another.
     */
    private val lock = Mutex()

    suspend fun stage(
        session: Session,
        editor: IlliquidsEditor,
        at: Date,
    ): IlliquidsDraft {
        if (!api.canSubmitIlliquids(session)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        if (!editor.canSave) {
            throw IllegalStateException("Check failed.")
        }
        // The fixed-width pattern makes these strings sort in time order, which the `<`
        // comparisons on `checkedAt` rely on. The Moscow zone makes `day` the Moscow calendar day
        // rather than the device's day.
        val checkedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).run {
            timeZone = TimeZone.getTimeZone("Europe/Moscow")
            format(at)
        }
        val day = checkedAt.substringBefore(' ')
        val position = editor.position
        val request = editor.photoId
        // An uploaded URL is reused only if it matches this organization, store, article and day;
        // otherwise it is dropped.
        val uploaded = editor.photoUrl?.takeIf {
            illiquidsPhotoMatches(
                session.profile.organization,
                position.store,
                position.article,
                day,
                it,
            )
        }
        // At least one piece of evidence is required: a prepared photo, a matching uploaded URL,
        // or a nonzero quarantine.
        if (request == null && uploaded == null && editor.quarantine == 0) {
            throw IOException("Illiquids evidence is unavailable")
        }
        // A draft that relies only on a local photo must have that file now, because `send`
        // uploads it later.
        if (request != null && uploaded == null) {
            val file = files.file(session, request)
            if (file == null || !file.isFile) {
                throw IOException("The prepared illiquids photo is missing")
            }
        }
        val scope = culinaryScope(endpoint, session)
        val draft = IlliquidsDraft(
            scope = scope,
            store = position.store,
            article = position.article,
            day = day,
            revision = UUID.randomUUID().toString(),
            name = position.name,
            manager = session.profile.fullName.trim(),
            checkedAt = checkedAt,
            networkSsr = position.networkSsr?.replace(',', '.')
                ?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0 },
            showcase = requireNotNull(editor.showcase),
            priceTag = requireNotNull(editor.priceTag),
            availability = editor.resolvedAvailability,
            requestQuantity = editor.request.toLongOrNull(),
            quarantine = editor.quarantine,
            excludedUntil = editor.exclusion.ifBlank { null },
            tagType = editor.tagType,
            tagQuantity = editor.tagQuantity,
            photoId = request,
            photoUrl = uploaded,
        )
        // Permission is checked again inside the transaction, so the check, the lookup and the
        // replacement happen together. The transaction returns the replaced draft's `photoId`.
        val replaced = database.withTransaction {
            if (!canWrite(session, draft)) {
                throw AuthException(AuthFailure.AccessDenied)
            }
            val previous = dao.find(draft.scope, draft.store, draft.article, draft.day)
            dao.put(draft)
            previous?.photoId
        }
        // The old photo is deleted only after the commit, and only when the new draft points at a
        // different photo.
        if (replaced != null && replaced != draft.photoId) {
            files.file(session, replaced)?.delete()
        }
        return draft
    }

    suspend fun sync(session: Session) {
        lock.withLock {
            if (!api.canSubmitIlliquids(session)) return
            val scope = culinaryScope(endpoint, session)
            recoverFlutter(session)
            // `coroutineScope` waits for both launches before the next pair starts, so at most two
            // sends run at once. `send` catches auth and I/O errors itself, so one such failure
            // does not cancel its pair.
            dao.list(scope)
                .chunked(2)
                .forEach { group ->
                    coroutineScope { group.forEach { launch { send(session, it) } } }
                }
        }
    }

    private suspend fun recoverFlutter(session: Session) {
        if (!api.isLoopbackFixture()) return
        flutter.pending(session, Date()).forEach { (draft, photo) ->
            if (dao.find(draft.scope, draft.store, draft.article, draft.day) != null) {
                return@forEach
            }
            try {
                val receipt = flutterReceipt(session, draft) ?: return@forEach
                // A missing server `checkedAt` counts as "", so an outbox draft newer than the
                // server receipt is imported. The lookup is repeated inside the transaction so
                // that a draft staged in the meantime is not overwritten.
                if ((receipt.checkedAt ?: "") < draft.checkedAt) {
                    database.withTransaction {
                        if (dao.find(draft.scope, draft.store, draft.article, draft.day) == null) {
                            // The outbox photo is copied under the draft's `photoId`. A photo
                            // without an id throws `IllegalArgumentException`, which the catches
                            // below do not handle.
                            photo?.let { files.copyPrepared(session, requireNotNull(draft.photoId), it) }
                            dao.put(
                                draft.copy(
                                    name = receipt.productName ?: draft.name,
                                ),
                            )
                        }
                    }
                } else if (flutter.settled(session, draft)) {
                    return@forEach
                }
            } catch (_: AuthException) {
            } catch (_: IOException) {
            }
        }
    }

    private suspend fun flutterReceipt(
        session: Session,
        draft: IlliquidsDraft,
    ): IlliquidsCheck? {
        if (!api.isLoopbackFixture()) return null
        val rights = api.illiquidsRights(session)
        // `&&` binds tighter than `||`, so access is denied when editing is not allowed, or when
        // rights are limited to one store and that store differs from the draft's.
        if (!rights.canEdit || !rights.acrossStores && session.profile.storeCode != draft.store) {
            return null
        }
        // Earlier days are read from history, and the current day from the live snapshot. Both
        // comparisons are on "yyyy-MM-dd" strings.
        if (draft.day < culinaryDay()) {
            return history.check(session, draft.day, draft.store, draft.article)
        }
        val snapshot = api.illiquidsSnapshot(session)
        val date = snapshot.opt("report_date") as? String ?: return null
        if (date != draft.day) return null
        val stores = snapshot.optJSONArray("stores") ?: return null
        if ((0 until stores.length()).none { stores.opt(it) == draft.store }) {
            return null
        }
        val items = snapshot.optJSONArray("items") ?: return null
        val matches = (0 until items.length())
            .mapNotNull(items::optJSONObject)
            .filter {
                it.opt("store_code") == draft.store &&
                    it.opt("product_id")?.toString() == draft.article &&
                    it.opt("report_date") == draft.day
            }
        // Exactly one matching row is required; both zero and duplicate rows give null.
        if (matches.size != 1) return null
        return IlliquidsCheck.fromWire(draft.scope, matches[0])
    }

    private suspend fun send(
        session: Session,
        stale: IlliquidsDraft,
    ) {
        try {
            // The draft is read again by revision because it may have been replaced since `sync`
            // listed it.
            var current = dao.current(stale.scope, stale.revision) ?: return
            // Drafts recovered from the Flutter outbox carry a "flutter:" revision prefix
            val recovered = current.revision.startsWith("flutter:")
            // Recovered drafts are checked against the server receipt, and all other drafts
            // against the locally cached rights.
            if (if (recovered) !canReplayFlutter(session, current) else !canWrite(session, current)) {
                return
            }
            val request = current.photoId
            if (current.photoUrl == null && request != null) {
                // If the prepared file is gone, the draft stays stored and is retried on a later
                // sync.
                val file = files.file(session, request)?.takeIf(File::isFile) ?: return
                val url = api.uploadIlliquidsPhoto(session, current, file)
                // A zero count means the upload result was not recorded for this revision, so
                // sending stops.
                if (dao.uploaded(current.scope, current.revision, url) == 0) return
                current = current.copy(photoUrl = url)
            }
            // A previous attempt may have reached the server, so a matching receipt is confirmed
            // instead of saving again. A missing items array throws, which is caught below and
            // leaves the draft for the next sync.
            if (current.attempted && !recovered) {
                val snapshot = api.illiquidsSnapshot(session)
                val items = snapshot.optJSONArray("items")
                    ?: throw IOException("Missing illiquids receipts")
                val receipt = (0 until items.length())
                    .mapNotNull(items::optJSONObject)
                    .asSequence()
                    .map { IlliquidsCheck.fromWire(current.scope, it) }
                    .firstOrNull(current::matchesReceipt)
                if (receipt != null) {
                    confirm(session, current, receipt)
                    return
                }
            }
            // Rights are checked again after `beginSave` and right before the network call.
            if (dao.beginSave(current.scope, current.revision) == 0) return
            if (if (recovered) !canReplayFlutter(session, current) else !canWrite(session, current)) {
                return
            }
            val saved = api.saveIlliquids(session, current)
            // A recovered draft is confirmed only once the outbox reports it as settled.
            if (recovered && !flutter.settled(session, current)) return
            confirm(session, current, saved)
        } catch (_: AuthException) {
        } catch (_: IOException) {
        }
    }

    private suspend fun canReplayFlutter(
        session: Session,
        draft: IlliquidsDraft,
    ): Boolean {
        val receipt = flutterReceipt(session, draft) ?: return false
        // When the server receipt is older, replay is allowed only if this revision is still
        // stored.
        if ((receipt.checkedAt ?: "") < draft.checkedAt) {
            return dao.current(draft.scope, draft.revision) != null
        }
        // When the server is already as new or newer, a settled outbox entry is finished using the
        // server receipt, and nothing is sent.
        if (flutter.settled(session, draft)) {
            confirm(session, draft, receipt)
        }
        return false
    }

    private suspend fun canWrite(session: Session, draft: IlliquidsDraft): Boolean {
        // Rights come from the locally cached access for the scope; with none cached, writing is
        // refused.
        val rights = database.illiquidsRead().access(draft.scope) ?: return false
        if (!rights.canEdit || !rights.acrossStores && session.profile.storeCode != draft.store) {
            return false
        }
        // Covered stores are stored as one string separated by the unit separator
        return rights.coveredStores?.split('\u001F')?.contains(draft.store) ?: true
    }

    private suspend fun confirm(
        session: Session,
        draft: IlliquidsDraft,
        receipt: IlliquidsCheck,
    ) {
        val saved = database.withTransaction {
            // A zero count means the revision was not finished, so no check is stored. Otherwise
            // the receipt is saved under the draft's revision, with the draft's name used when the
            // receipt has none.
            if (dao.finish(draft.scope, draft.revision) == 0) return@withTransaction false
            database.illiquidsRead().saveCheck(
                receipt.copy(
                    productName = receipt.productName ?: draft.name,
                    revision = draft.revision,
                ),
            )
            true
        }
        // The local photo is removed only after the draft was finished and its check was stored.
        if (saved) {
            draft.photoId?.let { files.file(session, it)?.delete() }
        }
    }
}
