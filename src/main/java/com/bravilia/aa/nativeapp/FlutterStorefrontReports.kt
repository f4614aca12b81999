/*
 * Rebuilds storefront versions from JSON snapshots the Flutter app left under the support
 * directory. Both pending and recoveredDirectory first check that the session passed in still
 * matches the profile in savedSession. pending then turns each eligible row of
 * storefront_reports.json into a StorefrontLocalVersion, plus a map from generated aliases to
 * local picker files. Every read goes through snapshot, which returns null instead of throwing.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Reads the report snapshots left by the Flutter app and turns them into
// local storefront versions for a verified native session.
class FlutterStorefrontReports(
    private val support: File,
    private val endpoint: String,
    private val pickerCache: File? = null,
    private val savedSession: () -> Session?,
) {

    /**
     * Returns an empty list whenever either profile gate fails; otherwise one entry per report row
     * that passes every check, with rows that throw while parsing skipped individually.
     */
    fun pending(
        session: Session,
        scope: String,
        store: String,
        confirmedFronts: Set<String>,
        includeSynced: Boolean = false,
    ): List<FlutterStorefrontVersion> {
        // The organization must be a plain lowercase slug other than root or master, and a profile
        // pinned to a catalog store only matches that store.
        val saved = session.profile
        if (
            !saved.canSearch || saved.isPlatformRoot ||
            saved.organization in setOf("root", "master") ||
            !Regex("[a-z0-9_-]+").matches(saved.organization) ||
            confirmedFronts.isEmpty() ||
            (saved.catalogStore != null && saved.catalogStore != store)
        ) return emptyList()
        // The session passed in must still be the one persisted; when includeSynced is set,
        // canRecover adds the stricter whole-profile match.
        val current = savedSession()?.profile
        if (
            current == null ||
            current.organization != saved.organization ||
            current.id != saved.id ||
            current.username != saved.username ||
            (includeSynced && !canRecover(session, store, current))
        ) return emptyList()
        val reports = snapshot(saved.organization, "storefront_reports.json")
            ?: return emptyList()
        val clock = NoSalesTimestampParser()
        return buildList {
            rows@ for (key in reports.keys()) {
                val row = reports.optJSONObject(key) ?: continue
                val storefrontId = row.storefrontText("storefront_id") ?: continue
                // Kept raw: only the Int 0 passes, and 1 passes only when includeSynced is true,
                // so a string or boolean flag excludes the row.
                val syncState = row.opt("is_synced")
                if (storefrontId !in confirmedFronts ||
                    row.storefrontText("store_code") != store ||
                    row.storefrontText("id") != key ||
                    row.storefrontText("user_id") != saved.id ||
                    (syncState != 0 && !(includeSynced && syncState == 1))
                ) continue
                try {
                    val (report, body) = parseReportRow(
                        row,
                        store,
                        storefrontId,
                        endpoint,
                    )
                    // Photos may be stored as a JSON-encoded string or as an array; any other
                    // type, including absence, skips the row.
                    val photos = when (val value = row.opt("photos")) {
                        is String -> JSONArray(value)
                        is JSONArray -> value
                        else -> continue
                    }
                    if (photos.length() > storefrontPhotoLimit ||
                        clock.instant(report.createdAt) == null
                    ) continue
                    // The parsed instant is divided by 1000 for the stored version; any row whose
                    // timestamp fails to parse is dropped.
                    val measuredAt = clock.instant(report.timestamp, preserveLocalFraction = true)
                        ?: continue
                    val finished = row.storefrontText("finished_at")
                    if (finished != null && clock.instant(finished) == null) continue
                    // Insertion order follows photo order; keys are the aliases written into the
                    // photos array in place of local paths.
                    val fileAliases = linkedMapOf<String, File>()
                    val collectedPhotos = ArrayList<String>(photos.length())
                    for (index in 0 until photos.length()) {
                        // A photo entry that is not a usable path drops the whole record.
                        val path = photos.opt(index) as? String ?: continue@rows
                        // Paths recognised as remote are kept as they are; anything else must
                        // resolve to a file in the picker cache.
                        val remote = storefrontRemotePhoto(endpoint, path)
                        val upload = if (remote != null) {
                            remote
                        } else {
                            val file = pickerFile(path) ?: continue@rows
                            // Stable alias derived from the record and the
                            // photo's position in it.
                            val alias = "flutter-photo:" + UUID.nameUUIDFromBytes(
                                JSONArray(
                                    listOf(
                                        scope,
                                        store,
                                        storefrontId,
                                        key,
                                        index,
                                        path,
                                    ),
                                ).toString().encodeToByteArray(),
                            )
                            fileAliases[alias] = file
                            alias
                        }
                        collectedPhotos += upload
                    }
                    // put mutates body in place, overriding these fields with values from the row
                    // and the verified profile.
                    val compatible = body
                        .put("storefront_name", row.storefrontText("storefront_name") ?: "")
                        .put("user_id", saved.id)
                        .put("finished_at", finished ?: JSONObject.NULL)
                        .put("photos", JSONArray(collectedPhotos))
                    val version = StorefrontLocalVersion(
                        scope,
                        store,
                        storefrontId,
                        key,
                        measuredAt / 1000,
                        compatible.toString(),
                    )
                    add(FlutterStorefrontVersion(version, fileAliases))
                } catch (_: IOException) {
                    // One bad record must not hide every other record.
                } catch (_: JSONException) {
                    // One bad record must not hide every other record.
                }
            }
        }
    }

    /**
     * Returns the saved storefront array for the store, wrapped with its count, or null when the
     * profile check or any lookup fails.
     */
    fun recoveredDirectory(session: Session, store: String): JSONObject? {
        val saved = savedSession()?.profile ?: return null
        if (!canRecover(session, store, saved)) return null
        val directory = snapshot(saved.organization, "storefronts.json") ?: return null
        val fronts = directory.optJSONArray(store) ?: return null
        return JSONObject().put("items", fronts).put("count", fronts.length())
    }

    private fun canRecover(
        session: Session,
        store: String,
        saved: Profile,
    ): Boolean {
        val current = session.profile
        // Profiles must be equal in everything except fullName, and the store must be the
        // profile's own storeCode.
        return current == saved.copy(fullName = current.fullName) &&
            current.canSearch &&
            store == current.storeCode &&
            Regex("[a-z0-9_-]+").matches(current.organization) &&
            current.organization !in setOf("root", "master")
    }

    private fun snapshot(organization: String, name: String): JSONObject? = try {
        // The resolved file must equal its canonical form, so a path through a symlink or
        // containing .. is rejected; size must be 1 byte to 32 MiB.
        val root = support.canonicalFile
        val file = File(root, "orgs/$organization/storefront/$name")
        if (file.canonicalFile == file && file.isFile && file.length() in 1L..33554432L) {
            JSONObject(file.readText())
        } else null
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }

    @Throws(IOException::class)
    private fun pickerFile(path: String): File? {
        val cache = pickerCache?.canonicalFile ?: return null
        val candidate = File(path)
        // Only absolute paths whose name starts with scaled_ qualify, and the canonical file must
        // sit directly in the cache directory with the same name and 32 bytes to 40 MiB.
        if (!candidate.isAbsolute || !candidate.name.startsWith("scaled_")) return null
        val file = candidate.canonicalFile
        if (
            file.parentFile != cache || file.name != candidate.name ||
            !file.isFile || file.length() !in 32L..41943040L
        ) return null
        return file
    }

}
