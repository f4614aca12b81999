/*
 * Pairs a wire row with its raw JSON fields and reads a numeric version.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import org.json.JSONObject

data class NoSalesRemoteRecord(
    val row: NoSalesWireRow,
    val fields: JSONObject,
) {
    /**
     * Null when the key is absent or its text is not a whole number: "12" gives 12, "1.5" gives
     * null.
     */
    val version: Long?
        get() = fields.opt("version")?.toString()?.toLongOrNull()
}
