/*
 * Holds the state of a note being composed and turns it into the flat string form fields sent when
 * it is created. choose updates the recipient selection and keeps saveForSelf true exactly when
 * nothing is selected. fields checks that selection against the directory and serializes the
 * chosen recipients as a JSON array string.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NoteCreation(
    val photos: List<ArchiveOutput>,
    val deadline: String = noteDate(Date()),
    val text: String = "",
    val selected: Set<String> = emptySet(),
    val saveForSelf: Boolean = true,
    val voice: ChatVoiceDraft? = null,
    val isTask: Boolean = true,
) {
    /**
     * Sending needs at least one target, either the author themself or a selected recipient.
     */
    val canSend get() = saveForSelf || selected.isNotEmpty()
    fun choose(ids: Set<String>, checked: Boolean): NoteCreation {
        val next = if (checked) selected + ids else selected - ids
        // Example: choosing {a} and then unchecking {a} leaves an empty set, so saveForSelf flips
        // back to true and canSend stays true.
        return copy(selected = next, saveForSelf = next.isEmpty())
    }
    @Throws(JSONException::class)
    fun fields(profile: Profile, authorStore: String?, product: NoteProduct?, snapshot: String?, directory: NoteDirectory): Map<String, String> {
        val chosen = directory.recipients.filter { selected.contains(it.id) }
        // Throws IllegalStateException if a selected id is missing from the directory, or if a
        // task is both sent to others and saved for self. Instances changed only through choose
        // never hit the second case.
        check(canSend && chosen.size == selected.size && !(isTask && selected.isNotEmpty() && saveForSelf))
        val people = JSONArray(chosen.map { JSONObject().put("id", it.id).put("name", it.name).put("store_name", it.storeName.orEmpty()) }).toString()
        // The linked map keeps keys in insertion order. Absent optional values become empty
        // strings, and a non-task note sends an empty deadline while a task appends T00:00:00.000
        // to its yyyy-MM-dd day.
        return linkedMapOf(
            "author_id" to profile.id,
            "author_name" to profile.fullName,
            "author_store_name" to authorStore.orEmpty(),
            "author_store_code" to product?.store.orEmpty(),
            "author_role" to profile.role,
            "product_id" to product?.id.orEmpty(),
            "product_name" to product?.name.orEmpty(),
            "product_snapshot" to snapshot.orEmpty(),
            "text" to text.trim(),
            "audio_duration" to voice?.duration?.toString().orEmpty(),
            "recipients" to people,
            "self_save" to saveForSelf.toString(),
            "status" to "sent",
            "deadline" to if (isTask) "${deadline}T00:00:00.000" else "",
            "check_showcase" to "false",
            "check_price_tag" to "false",
            "check_availability" to "false",
            "check_inventory" to "false",
            "is_task" to isTask.toString(),
        )
    }
}
