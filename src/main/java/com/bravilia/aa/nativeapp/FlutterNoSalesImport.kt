/*
 * Finds a per-organization binary snapshot under the support directory once two owner records
 * agree, then reads that snapshot's unsynced rows for the confirmed actor and store. Each row can
 * carry a validated local JPEG from the documents photo folder. snapshot gates both read and
 * storeDirectory, so a failed check yields an empty result instead of an error. Pending photos are
 * copied into a directory named from a SHA-256 digest of a scope string. preservePhoto and
 * preservedPhoto share one path rule in destination.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

internal class FlutterNoSalesImport(
    private val support: File,
    private val documents: File,
) {
    /**
     * The file is returned only when both owners match, the required fields are non-blank, the
     * organization passes the regex and is neither root nor master, and the path is a regular file
     * equal to its canonical form. Its leading bytes must also equal DcbfHeader. Any IOException
     * gives null.
     */
    fun snapshot(confirmed: FlutterNoSalesOwner, flutter: FlutterNoSalesOwner): File? {
        if (
            confirmed.copy(apiOrigin = confirmed.apiOrigin.trimEnd(*charArrayOf())) !=
            flutter.copy(apiOrigin = flutter.apiOrigin.trimEnd(*charArrayOf())) ||
            confirmed.apiOrigin.isBlank() || confirmed.actorId.isBlank() ||
            confirmed.username.isBlank() || !Organization.matches(confirmed.organization) ||
            confirmed.organization in setOf("root", "master")
        ) {
            return null
        }
        return try {
            val file = File(
                support.canonicalFile,
                "orgs/${confirmed.organization}/json_data/$NoSalesSnapshotFileName",
            )
            // readFully throws EOFException, which is an IOException, when the file is shorter
            // than the header, so short files end up as null.
            if (!file.isFile || file.canonicalFile != file ||
                file.inputStream().use { input ->
                    ByteArray(FlutterNoSalesImport.DcbfHeader.size)
                        .also { DataInputStream(input).readFully(it) }
                        .contentEquals(FlutterNoSalesImport.DcbfHeader)
                } != true
            ) {
                return null
            }
            file
        } catch (_: IOException) {
            null
        }
    }

    fun storeDirectory(confirmed: FlutterNoSalesOwner, flutter: FlutterNoSalesOwner): Map<String, String> {
        val file = snapshot(confirmed, flutter) ?: return emptyMap()
        // stores.bin must sit beside the validated snapshot and pass the same canonical-path
        // check.
        val stores = File(file.parentFile, "stores.bin")
        return try {
            if (!stores.isFile || stores.canonicalFile != stores) return emptyMap()
            FileInputStream(stores).use { input -> readStoreDirectory(input, true) }
        } catch (_: IOException) {
            emptyMap()
        }
    }

    /**
     * Rows are grouped by the group-key field, and singleOrNull drops every key that appears more
     * than once. For example, keys A, A, B yield only the row for B.
     */
    fun read(
        confirmed: FlutterNoSalesOwner,
        flutter: FlutterNoSalesOwner,
    ): List<FlutterNoSalesPending> {
        val file = snapshot(confirmed, flutter) ?: return emptyList()
        return try {
            val grouped = buildList {
                file.inputStream().buffered().use { input ->
                    BinaryRows.read(input) { fields ->
                        if (fields["is_synced"] != 0) return@read
                        // Comparing through toString lets a numeric user_id match the actor's
                        // string id.
                        if (fields["user_id"]?.toString() != confirmed.actorId) return@read
                        val store = fields["store_code"] as? String ?: return@read
                        // A null storeCode accepts any non-blank store.
                        if (store.isBlank() ||
                            (confirmed.storeCode != null && confirmed.storeCode != store)
                        ) {
                            return@read
                        }
                        val group = fields[""] as? String ?: return@read
                        val product = fields["product_id"] as? String ?: return@read
                        if (group.isBlank() || product.isBlank()) return@read
                        add(
                            FlutterNoSalesPending(
                                fields = fields,
                                localJpeg = localPhoto(product, fields["photo_url"] as? String),
                            ),
                        )
                    }
                }
            }.groupBy { it.fields.getValue("") }
            grouped.values.mapNotNull { it.singleOrNull() }
        } catch (_: IOException) {
            emptyList()
        }
    }

    /**
     * Returns true at once if the target already exists. Otherwise it copies the photo into a temp
     * file beside the target, syncs it to disk, renames it, and returns the result of the rename.
     */
    fun preservePhoto(photo: File, scope: String, operation: String): Boolean { return try {
        val target = destination(scope, operation) ?: return false
        if (target.isFile) {
            true
        } else {
            val parent = target.parentFile ?: return false
            if (!parent.isDirectory && !parent.mkdirs()) return false
            val temporary = File.createTempFile("pending-", ".jpg", parent)
            try {
                photo.inputStream().use { input ->
                    FileOutputStream(temporary).use { output ->
                        input.copyTo(output)
                        output.fd.sync()
                    }
                }
                temporary.renameTo(target)
            } finally {
                // After a successful rename the temp path is gone, so this only removes a partial
                // copy left by a failed copy or rename.
                temporary.delete()
            }
        }
    } catch (_: IOException) {
        false
    } }

    fun preservedPhoto(scope: String, operation: String): File? = try {
        destination(scope, operation)?.takeIf { it.isFile }
    } catch (_: IOException) {
        null
    }

    /**
     * operation must have the flutter: prefix, and the rest must match Digest; that rest becomes
     * the file name. Both the scope directory and the target must already be canonical.
     */
    private fun destination(scope: String, operation: String): File? {
        val change = operation.removePrefix("flutter:")
        if (scope.isBlank() || !operation.startsWith("flutter:") || !Digest.matches(change)) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(scope.encodeToByteArray())
            .joinToString("") { "".format(it.toInt() and 0xff) }
        val root = File(support.canonicalFile, "${PendingPhotoDirectory}/$digest")
        val target = File(root, "$change.jpg")
        return target.takeIf {
            root.canonicalFile == root && it.canonicalFile == it
        }
    }

    /**
     * reference must be an absolute path named nosales_<product>_ followed by 1 to 17 digits and
     * .jpg. For product P1, the name nosales_P1_123.jpg leaves 123.jpg, which matches.
     */
    private fun localPhoto(product: String, reference: String?): File? {
        if (reference == null || reference.isBlank()) return null
        val file = File(reference)
        val name = file.name.removePrefix("nosales_${product}_")
        // name equals file.name only when the product prefix was missing.
        if (!file.isAbsolute || name == file.name || !PhotoName.matches(name)) return null
        return try {
            val photos = File(documents.canonicalFile, PhotoDirectory)
            val canonical = file.canonicalFile
            // The canonical file must sit directly in the photos folder and be 32 bytes to 10 MiB
            // (10_485_760 = 10 × 1024 × 1024).
            if (
                photos.canonicalFile != photos ||
                canonical != File(photos, file.name) ||
                !file.isFile || file.length() !in 32..10_485_760 ||
                // JPEG files start with FF D8 FF.
                canonical.inputStream().use { input ->
                    input.read() == 0xff && input.read() == 0xd8 && input.read() == 0xff
                } != true
            ) {
                return null
            }
            canonical
        } catch (_: IOException) {
            null
        }
    }

    private companion object {
        val Digest = Regex("")
        val Organization = Regex("")
        val PhotoName = Regex("[0-9]{1,17}\\.jpg")
        val DcbfHeader = byteArrayOf()
    }
}

internal const val NoSalesSnapshotFileName = "nosales.bin"
internal const val PendingPhotoDirectory = "nosales_flutter_pending"
internal const val PhotoDirectory = "nosales_photos"
