package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.IOException
import java.io.InputStream

/**
 * Reads a stores export (the binary rows of sync/export&table=stores) into code -> title, in the
 * export's order. A row without a code fails the read, or is passed over with [skipInvalid]; a
 * missing title falls back to the code.
 */
internal fun readStoreDirectory(stream: InputStream, skipInvalid: Boolean = false): Map<String, String> {
    val stores = linkedMapOf<String, String>()
    BinaryRows.read(stream) { row ->
        val code = row["code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (skipInvalid) return@read else throw IOException("Store row without a code")
        stores[code] = row["title"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: code
    }
    return stores
}
