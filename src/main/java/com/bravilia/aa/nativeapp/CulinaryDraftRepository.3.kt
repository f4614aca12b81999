package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
    private val overview: CulinaryOverviewRepository,
) {
    private val dao = database.culinaryDraftDao()
    private val syncLock = Mutex()

    // Locks the repository, checks a local draft against the server copy, and applies the
    // chosen resolution inside a database transaction.
    suspend fun resolveConflict(
        session: Session,
        selected: CulinaryDraft,
        choice: CulinaryConflictChoice,
    ): Boolean {
        syncLock.withLock {
            val scope = culinaryScope(endpoint, session)
            if (selected.scope != scope) return false
            conflictingDraft(selected) ?: return false
            val snapshot = overview.freshStore(session, selected.day, selected.store) ?: return false
            if (!snapshot.canEdit) return false
            if (snapshot.dishes.none { it.id == selected.product }) return false
            val checks = snapshot.checks.filter {
                it.product == selected.product && it.slot.wire == selected.slot
            }
            // More than one server check for the same product and slot is ambiguous, so the
            // resolution is refused.
            if (checks.size > 1) return false
            val check = checks.singleOrNull()
            // With no server check the rebase starts from version 0; a check that carries no
            // version refuses the resolution.
            val remoteVersion = check?.version ?: if (check == null) 0 else return false
            // A server copy older than the local draft is refused. For example, local version 3
            // against remote version 2 returns false.
            if (check != null && remoteVersion < selected.version) return false
            val cleanupPhoto = database.withTransaction {
                // The draft is read again inside the transaction, and a draft that no longer
                // conflicts makes the call return false.
                val current = conflictingDraft(selected) ?: return@withTransaction null
                when (choice) {
                    CulinaryConflictChoice.AcceptServer -> {
                        dao.discard(scope, current.day, current.store, current.operation)
                        current
                    }
                    CulinaryConflictChoice.KeepLocal -> {
                        val rebased = current.copy(
                            version = remoteVersion,
                            operation = check?.operation,
                            requestId = UUID.randomUUID().toString(),
                            status = CulinaryDraftStatus.Local,
                            photo = if (current.localPhoto == null) current.photo else "",
                            conflict = false,
                        )
                        val summaryFloor = overview.newSummaryFloor(session, snapshot, rebased)
                        rebased.copy(summaryFloor = summaryFloor).also { dao.save(it) }
                    }
                }
            } ?: return false
            if (choice == CulinaryConflictChoice.AcceptServer) {
                // Photo deletion runs only after the transaction commits. Without a local photo
                // the call still returns true.
                deleteUnusedPhoto(session, cleanupPhoto.localPhoto ?: return true)
            } else if (api.canSubmitCulinaryReport(session) && !cleanupPhoto.needsStock) {
                // When submission is not allowed or stock is needed, the rebased draft stays saved
                // as Local.
                submitDraft(session, snapshot, cleanupPhoto)
            }
            return true
        }
    }

}
