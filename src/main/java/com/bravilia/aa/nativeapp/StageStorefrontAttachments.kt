/*
 * Copies each selected photo into storefront storage under a new random id and queues the photos
 * for one entry. It then updates the storefronts screen. Each expected failure maps to a message
 * resource. Cleanup always runs afterwards, and the screen changes only if it still shows the
 * loading state the caller passed in.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.stageStorefrontAttachments(
    active: SessionScreen.Storefronts,
    selected: List<Uri>,
    loading: SessionScreen.Storefronts,
    attachment: StorefrontAttachmentView,
    sources: List<Uri>,
    store: StorefrontStore,
    oldPhotos: List<String>,
    temporarySource: File?,
) {
    val session = active.analytics.home.session
    // One id per selected URI, so zip pairs them index by index.
    val ids = selected.map { UUID.randomUUID().toString() }
    // Shared with the queue and cleanup helpers; after the try, it alone chooses between success
    // and an error message.
    val attached = Ref.BooleanRef()
    var error: Int? = null
    // Cleanup runs on every exit path, even after cancellation.
    suspend fun discard() = withContext(NonCancellable + Dispatchers.IO) {
        cleanUpStorefrontPhotos(session, ids, temporarySource, attached)
    }
    try {
        selected.zip(ids).forEach { (uri, id) -> storefrontPhotoFiles.prepare(session, uri, id) }
        // Queueing can't be cancelled, so a cancel can't stop it partway through.
        withContext(NonCancellable) {
            queueStorefrontPhotos(
                session,
                store,
                attachment,
                oldPhotos,
                ids,
                attached,
            )
        }
    } catch (e: AuthException) {
        error = if (e.reason == AuthFailure.Conflict) {
            R.string.storefront_attach_limit
        } else {
            R.string.access_denied
        }
    } catch (e: SQLiteException) {
        error = R.string.storage_error
    } catch (e: IOException) {
        error = R.string.storefront_attach_failed
    } catch (e: SecurityException) {
        error = R.string.storefront_attach_failed
    } finally {
        discard()
    }
    // If the screen changed during loading, the result is dropped; the identity check means even
    // an equal copy counts as changed.
    if (mutableScreen.value !== loading) return
    mutableScreen.value = if (attached.element) active.copy(
        entries = active.entries.map { current -> if (current.id == attachment.entry.id) {
            current.copy(hasPhoto = true)
        } else current },
        attachment = null,
        attachNotice = StorefrontAttachmentNotice(
            added = selected.size,
            total = attachment.used + selected.size,
            overflow = selected.size < sources.size,
        ),
    ) else active.copy(attachment = attachment.copy(message = error))
    // Sync resumes only after a successful attach, once the screen is updated.
    if (attached.element) resumeStorefrontSync()
}
