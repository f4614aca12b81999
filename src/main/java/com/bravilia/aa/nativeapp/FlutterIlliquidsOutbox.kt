/*
 * Reads pending illiquids drafts stored as a JSON array string in the FlutterSharedPreferences
 * file under a per-organization key, and deletes them once settled. Both pending and settled read
 * through rows. rows yields nothing unless the session reader's profile equals the session profile
 * apart from full name, and the organization is not a root one. pending turns valid rows into
 * entries with an optional local photo file, and settled rewrites the array without the draft's
 * row.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FlutterIlliquidsOutbox(
    context: Context,
    private val endpoint: String,
    api: AuthApi,
) {
    data class Entry(val draft: IlliquidsDraft, val photo: File?)

    private val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val flutter = FlutterSessionReader(context, endpoint, api)
    private val documents = File(context.dataDir, "app_flutter")

    /**
     * The current time is formatted in Moscow time with the same pattern as checkedAt, so the
     * parser can reject checks stamped after now.
     */
    fun pending(session: Session, now: Date): List<Entry> {
        val profile = session.profile
        val rows = rows(session) ?: return emptyList()
        val latest = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("Europe/Moscow")
        }.format(now)
        val scope = culinaryScope(endpoint, session)
        val candidates = (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val draft = parseFlutterIlliquidsDraft(row, scope, profile, latest) ?: return@mapNotNull null
            val photo = (row.opt("photo_url") as? String)?.takeIf { it.isNotBlank() }
            // A local photo is only considered when the row has no accepted remote photoUrl.
            val prepared = photo?.takeIf { draft.photoUrl == null }?.let { preparedPhoto(profile.organization, it) }
            // A row naming a local photo that fails the file checks is dropped rather than sent
            // without it.
            if (photo != null && draft.photoUrl == null && prepared == null) return@mapNotNull null
            // With no photo at all, a row is kept only if quarantine is nonzero.
            if (prepared == null && draft.photoUrl == null && draft.quarantine == 0) return@mapNotNull null
            // A name-based UUID from scope and revision gives the same photo id on every call for
            // the same draft.
            val localId = prepared?.let { UUID.nameUUIDFromBytes("${draft.scope}:${draft.revision}".encodeToByteArray()).toString() }
            Entry(
                draft.copy(
                    photoId = localId,
                    quarantine = if (prepared == null && draft.photoUrl == null) draft.quarantine else 0,
                ),
                prepared,
            )
        }
        // Drafts that share store, article and day are ambiguous and are left out.
        return candidates
            .groupBy { Triple(it.draft.store, it.draft.article, it.draft.day) }
            .values
            .mapNotNull { it.singleOrNull() }
    }

    /**
     * Returns true when no stored row matches the draft or when the shortened array is committed,
     * and false if rows cannot be read or the commit fails.
     */
    fun settled(session: Session, draft: IlliquidsDraft): Boolean {
        val rows = rows(session) ?: return false
        // Stored rows keep the bare revision, so the parser's prefix is removed before comparing.
        val revision = draft.revision.removePrefix(FlutterIlliquidsRevisionPrefix)
        val filtered = JSONArray()
        repeat(rows.length()) { index ->
            val row = rows.get(index) as? JSONObject
            val matching = row != null &&
                row.opt("_owner_user_id") == session.profile.id &&
                row.opt("_local_revision") == revision &&
                row.opt("store_code") == draft.store &&
                row.opt("product_id") == draft.article &&
                row.opt("report_date") == draft.day
            if (!matching) filtered.put(rows.get(index))
        }
        if (filtered.length() == rows.length()) return true
        // commit writes synchronously and returns whether it succeeded, so the caller learns if
        // the row was really dropped.
        return preferences.edit().putString(key(session.profile), filtered.toString()).commit()
    }

    /**
     * Null when the reader returns nothing, its profile differs, the organization is platform
     * root, root or master, or the stored value is missing, not a string or malformed JSON.
     */
    private fun rows(session: Session): JSONArray? =
        flutter.read()?.takeIf { it.profile?.copy(fullName = session.profile.fullName) == session.profile }
            ?.takeIf { !session.profile.isPlatformRoot && session.profile.organization !in setOf("root", "master") }
            ?.let {
                try {
                    (preferences.all[key(session.profile)] as? String)?.let(::JSONArray)
                } catch (e: JSONException) {
                    null
                }
            }

    private fun key(profile: Profile) = "flutter.illiquids:org:${profile.organization}:v1"

    /**
     * Accepts only a file of 1 to 24 digits plus .jpg inside the organization's URL-safe Base64
     * folder, whose canonical path matches, that is 32 to 10,000,000 bytes, that has a sibling
     * .prepared file, and whose header decodes as a JPEG with positive size.
     */
    private fun preparedPhoto(organization: String, raw: String): File? {
        val root = "illiquids_photos/${Base64.encodeToString(organization.encodeToByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}/"
        val prefix = "${documents.path}/$root"
        if (!raw.startsWith(prefix)) return null
        val name = raw.removePrefix(prefix).takeIf { it.matches(Regex("[0-9]{1,24}\\.jpg")) } ?: return null
        return try {
            val canonical = File(documents.canonicalFile, root + name)
            val source = File(raw)
            val manifest = File("$raw.prepared")
            if (source.canonicalFile != canonical || !source.isFile || source.length() !in 32L..10_000_000L ||
                manifest.canonicalFile != File("${canonical.path}.prepared") || !manifest.isFile
            ) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            if (bounds.outMimeType != "image/jpeg" || bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            source
        } catch (e: IOException) {
            null
        }
    }
}
