/*
 * Turns a preorder draft into a JSON request body and checks both the server's reply and later
 * fetched rows against that draft. payload builds the body; confirms accepts a response only if it
 * echoes every draft field with the version raised by one; reflectedIn decides whether a fetched
 * row already carries the draft's change.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.util.Date
import org.json.JSONObject

internal class CulinaryPreorderSubmission(val draft: CulinaryPreorderDraft) {
    fun payload(): JSONObject {
        return JSONObject()
            .put("id", draft.id)
            .put("operation_id", draft.operation)
            .put("version", draft.version)
            .put("store_code", draft.storeCode)
            .put("product_id", draft.productId)
            .put("quantity_kg", draft.weight)
            .put("due_at", draft.due)
            .put("note", draft.note)
            .put("state", if (draft.cancelled) "cancelled" else "active")
    }

    fun confirms(response: JSONObject, organization: String): Boolean {
        // opt plus toString accepts numeric or string JSON values; a missing or unparseable value
        // becomes null and fails the match.
        val version = response.opt("version")?.toString()?.toIntOrNull()
        val quantity = response.opt("quantity_kg")?.toString()?.toBigDecimalOrNull()
        val due = culinaryText(response, "due_at")?.let { culinaryPreorderDue(it) }
        // Weight compares by numeric value, so 2.50 matches 2.5; a missing note counts as empty.
        return culinaryText(response, "org_code") == organization &&
            culinaryText(response, "id") == draft.id &&
            culinaryText(response, "target_date") == draft.day &&
            culinaryText(response, "store_code") == draft.storeCode &&
            culinaryText(response, "product_id") == draft.productId &&
            version == draft.version + 1 &&
            quantity?.compareTo(BigDecimal(draft.weight)) == 0 &&
            (culinaryText(response, "note") ?: "") == draft.note &&
            culinaryText(response, "state") == (if (draft.cancelled) "cancelled" else "active") &&
            due?.let { preorderDateFormat("yyyy-MM-dd HH:mm").format(it) } == draft.due
    }

    fun reflectedIn(row: CulinaryPreorder?): Boolean {
        val version = row?.version ?: return false
        // A row beyond the expected version has moved past the draft and counts as reflected: with
        // draft version 3, row 5 returns true, while row 4 is checked field by field.
        if (version > draft.version + 1) return true
        if (version != draft.version + 1 ||
            row.storeCode != draft.storeCode ||
            row.productId != draft.productId ||
            row.weight.compareTo(BigDecimal(draft.weight)) != 0 ||
            row.cancelled != draft.cancelled ||
            (row.note ?: "") != draft.note
        ) return false
        return preorderDateFormat("yyyy-MM-dd HH:mm").format(Date(row.dueMillis)) == draft.due
    }
}
