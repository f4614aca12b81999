package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

/**
 * The no-sales checks made on the device: the edit access of a session, the drafts waiting to be
 * sent (NoSalesDraftQueue writes them), and their sending, record by record, over the
 * record-scoped route.
 */
internal class NoSalesDraftRepository(
    internal val database: SessionDatabase,
    internal val api: AuthApi,
    internal val endpoint: String,
) {
    internal val dao = database.noSalesDrafts()
    internal val snapshots = database.noSales()
    private val sendLock = Mutex()

    suspend fun access(session: Session): NoSalesEditAccess? = dao.access(session.noSalesScope(endpoint))

    /** Asks the server whether the session may check positions and see the report buttons, and stores it. */
    suspend fun refreshAccess(session: Session): NoSalesEditAccess {
        val scope = session.noSalesScope(endpoint)
        val buttons = session.profile.role == "root" || "report_buttons" in api.visibleNoSalesMetrics(session)
        return NoSalesEditAccess(scope, api.noSalesEditAccess(session), buttons).also { dao.writeAccess(it) }
    }

    suspend fun drafts(session: Session, store: String): Map<String, NoSalesDraft> =
        dao.drafts(session.noSalesScope(endpoint), store).associateBy { it.recordId }

    suspend fun queue(session: Session, row: NoSalesWireRow, choice: NoSalesChoice?, photo: String?, removePhoto: Boolean): Boolean =
        NoSalesDraftQueue(session, this, row, choice, photo, removePhoto, null, Ref.ObjectRef())()

    /** Attaches the print chosen after a save to the operation's pending draft (NoSalesDraftAttachPrint). */
    suspend fun attachPrint(session: Session, row: NoSalesWireRow, operation: String, print: NoSalesPrint): Boolean =
        NoSalesDraftAttachPrint(session, this, row, print, operation)()

    /** Queues a reset of the row's check, based on the server's current version of the record. */
    suspend fun queueReset(session: Session, row: NoSalesWireRow, version: Long): Boolean {
        if (!row.canResetCheck(session.profile)) return false
        dao.write(
            NoSalesDraft(
                scope = session.noSalesScope(endpoint), recordId = row.id, store = row.storeCode, product = row.productId,
                operation = UUID.randomUUID().toString(), baseline = row.fingerprint(), showcase = 0, priceTag = 0,
                availability = null, quantity = null, checkedAt = row.checkedAt.orEmpty(), resetFromVersion = version,
            ),
        )
        return true
    }

    suspend fun remove(session: Session, draft: NoSalesDraft) = dao.remove(session.noSalesScope(endpoint), draft.recordId, draft.operation)

    /**
     * Sends the store's pending and failed drafts one by one. A record someone else changed since
     * the draft was made stays as a Conflict; the sending stops while the server can't be reached.
     * Returns the drafts the server took. One sending at a time (the save, the report's refresh and
     * the replay's wakeups all send), so no draft goes twice.
     */
    suspend fun send(session: Session, store: String, onSending: (NoSalesDraft?) -> Unit): List<NoSalesDraft> = sendLock.withLock {
        val scope = session.noSalesScope(endpoint)
        val sent = mutableListOf<NoSalesDraft>()
        for (queued in dao.drafts(scope, store)) {
            if (queued.flutterImport != null || queued.state != "Pending" && queued.state != "Failed") continue
            var draft = queued
            onSending(draft)
            try {
                val remote = api.noSalesRecord(session, draft.recordId, recordScoped = true)
                if (draft.resetsCheck) {
                    api.submitNoSalesReset(session, remote, recordScoped = true)
                } else {
                    val exclusion = draft.exclusionEdit != null
                    if (remote.row.fingerprint(exclusion, draft.printFormat != null) != draft.baseline) {
                        dao.write(draft.copy(state = "Conflict"))
                        continue
                    }
                    val photo = draft.localPhoto
                    if (photo != null && draft.uploadedPhoto == null) {
                        draft = draft.copy(uploadedPhoto = api.uploadNoSalesPhoto(session, draft.recordId, File(photo), recordScoped = true))
                    }
                    draft = draft.copy(submittedVersion = remote.version)
                    dao.write(draft)
                    api.submitNoSales(session, draft, remote, recordScoped = true)
                }
                dao.remove(scope, draft.recordId, draft.operation)
                sent += draft.copy(state = "Uploaded")
            } catch (error: AuthException) {
                // Unreachable: the draft waits as it is for the next sending.
                if (error.reason == AuthFailure.Unavailable) break
                dao.write(draft.copy(state = if (error.reason == AuthFailure.Conflict) "Conflict" else "Failed"))
            } catch (_: JSONException) {
                dao.write(draft.copy(state = "Failed"))
            } finally {
                onSending(null)
            }
        }
        sent
    }
}

/** A no-sales draft being sent: its session and operation. */
internal data class NoSalesUpload(val session: Session, val operation: String)
