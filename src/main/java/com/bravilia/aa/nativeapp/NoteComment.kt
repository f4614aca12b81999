/*
 * Holds one comment on a note and builds it from a JSON row, returning null rather than a partial
 * object when the row fails the organization check, belongs to another note, or lacks a comment or
 * author id.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class NoteComment(
    val id: String,
    val author: String,
    val name: String,
    val store: String?,
    val text: String?,
    val product: String?,
    val created: String,
    val media: NoteMedia,
    val productId: String? = null,
) {
    companion object {
        fun read(row: JSONObject, organization: String, note: String, verifiedTenant: Boolean = false): NoteComment? {
            // verifiedTenant is inverted before it reaches the organization check, so the default
            // false passes true as its second argument.
            if (!row.matchesNotesOrganization(organization, !verifiedTenant) || row.lockId("note_id") != note) return null
            // A missing id aborts construction through return null inside the argument list, while
            // a missing name or created time falls back to an empty string.
            return NoteComment(
                id = row.lockId("id") ?: return null,
                author = row.lockId("author_id") ?: return null,
                name = row.storefrontText("author_name").orEmpty(),
                store = row.storefrontText("author_store_name"),
                text = row.storefrontText("text"),
                product = row.storefrontText("product_name"),
                created = row.storefrontText("created_at").orEmpty(),
                media = NoteMedia.read(row),
                productId = row.lockId("product_id"),
            )
        }
    }
}
