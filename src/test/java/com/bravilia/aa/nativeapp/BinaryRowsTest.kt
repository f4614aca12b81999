/*
 * Builds binary exports byte by byte and feeds them to BinaryRows.read, collecting every row map
 * its callback emits. The columnar builder writes a header, the column names and typed cells in
 * little-endian order, and gzip wraps the result in a chosen number of layers. Zero to three
 * layers must decode to the same rows. A fourth layer, a stray or missing byte, or a JSON or HTML
 * body must raise IOException.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The reader of the binary exports: DCBF and BDC rows inside up to three gzip layers. */
class BinaryRowsTest {
    private fun le(size: Int, put: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(put).array()

    private fun text(value: String) = value.encodeToByteArray()

    // Columns code, title, count; row 1 has a null count, row 2 an empty title and a flag.
    private val columnar: ByteArray = ByteArrayOutputStream().apply {
        write(0x44); write(text("CBF")); write(1)
        // The column count, 3, follows as a 2-byte little-endian value.
        write(le(2) { putShort(3) })
        // Each name is prefixed by its 2-byte length, and the row count 2 follows as 4 bytes.
        listOf("code", "title", "count").forEach { write(le(2) { putShort(it.length.toShort()) }); write(text(it)) }
        write(le(4) { putInt(2) })
        // A type byte of 2 precedes a 4-byte length and the UTF-8 text.
        write(2); write(le(4) { putInt(2) }); write(text("S1"))
        // The length is the UTF-8 byte count: "Центр" has 5 characters but 10 bytes.
        write(2); write(le(4) { putInt(text("Центр").size) }); write(text("Центр"))
        // By the expected rows, this lone byte stands for the null count, whose key is then absent
        // from the row's map.
        write(0)
        write(2); write(le(4) { putInt(2) }); write(text("S2"))
        // These single bytes become the empty title and the true count of row 2.
        write(1)
        write(6)
    }.toByteArray()

    private fun gzip(bytes: ByteArray, layers: Int): ByteArray =
        (1..layers).fold(bytes) { inner, _ ->
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(inner) } }.toByteArray()
        }

    private fun rows(bytes: ByteArray): List<Map<String, Any?>> =
        mutableListOf<Map<String, Any?>>().also { list -> BinaryRows.read(bytes.inputStream()) { list += it } }

    @Test
    fun columnarRowsReadThroughUpToThreeGzipLayers() {
        val expected = listOf(mapOf("code" to "S1", "title" to "Центр"), mapOf("code" to "S2", "title" to "", "count" to true))
        (0..3).forEach { layers -> assertEquals("layers $layers", expected, rows(gzip(columnar, layers))) }
        // Four layers are more than the reader unwraps, so it fails.
        assertThrows(IOException::class.java) { rows(gzip(columnar, 4)) }
    }

    @Test
    fun legacyRowsAreRead() {
        val legacy = byteArrayOf(0x01, 0x09, 1, 0x0a, 2, 0x08, 4) + text("code") + byteArrayOf(8, 2) + text("S1") +
            byteArrayOf(0x08, 5) + text("count") + byteArrayOf(5) + le(4) { putInt(42) }
        // The legacy bytes decode to code "S1" and the integer 42 under one gzip layer.
        assertEquals(listOf(mapOf("code" to "S1", "count" to 42)), rows(gzip(legacy, 1)))
    }

    @Test
    fun strayBytesAndNonBinaryBodiesFail() {
        // A trailing byte after a complete export is an error, as is an export missing its last
        // byte.
        assertThrows(IOException::class.java) { rows(columnar + byteArrayOf(0)) }
        val json = assertThrows(IOException::class.java) { rows(text("""{"success":false}""")) }
        // The message names the kind of body that came back, JSON or HTML, not just a generic
        // decoding failure.
        assertTrue(json.message!!.contains("JSON"))
        val html = assertThrows(IOException::class.java) { rows(text("<html>")) }
        assertTrue(html.message!!.contains("HTML"))
        assertThrows(IOException::class.java) { rows(columnar.copyOf(columnar.size - 1)) }
    }
}
