/*
 * Decodes a binary feed of no-sales visit records into NoSalesWireRow objects, passing each to the
 * callback as it is read. read removes at most one gzip layer, then readDocument checks the
 * header, reads a bounded count of fixed-order records and rejects trailing bytes. Unlike
 * BinaryRows, integers and string lengths are big-endian, and absent values use sentinels: a
 * 0xffff length, a 0xff byte, or 0xffffffff and 0 for timestamps.
 */
package com.bravilia.aa.nativeapp.sync

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

object NoSalesRows {
    @Throws(IOException::class)
    fun read(source: InputStream, accept: (NoSalesWireRow) -> Unit) {
        BufferedInputStream(source).use { buffered ->
            buffered.mark(2)
            val first = buffered.read()
            val second = buffered.read()
            buffered.reset()
            // Only one gzip layer is removed; a nested one fails the magic check.
            val stream: FilterInputStream = if (first == 0x1f && second == 0x8b) GZIPInputStream(buffered) else buffered
            DataInputStream(BufferedInputStream(stream)).use { input -> readDocument(input, accept) }
        }
    }

    private fun readDocument(input: DataInputStream, accept: (NoSalesWireRow) -> Unit) {
        val magic = ByteArray(4).also(input::readFully)
        if (!magic.contentEquals("NSBD".encodeToByteArray())) throw IOException("Invalid NSBD magic")
        // The version is a big-endian 16-bit value and must be exactly 1.
        if (input.readUnsignedShort() != 1) throw IOException("Unsupported NSBD version")
        val count = input.readInt()
        if (count !in 0..2_000_000) throw IOException("Invalid NSBD record count")
        // One formatter serves every timestamp of the document, rendering at a fixed UTC+3 offset
        // whatever the device zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("GMT+03:00") }
        repeat(count) {
            // Arguments are evaluated in the order written, which must match the wire order;
            // reordering them misreads every later field.
            accept(
                NoSalesWireRow(
                    uuid = input.requiredString(),
                    agentUuid = input.requiredString(),
                    addressUuid = input.nullableString(),
                    addressName = input.nullableString(),
                    noSalesUuid = input.requiredString(),
                    status = input.nullableByte(),
                    hasReason = input.nullableByte(),
                    hasEmployees = input.nullableByte(),
                    visitTimestamp = input.unsignedInt().takeIf { it != 0xffff_ffffL },
                    fromTime = input.timestamp(dateFormat),
                    toTime = input.timestamp(dateFormat),
                    otherReason = input.nullableString(),
                    reason1 = input.nullableString(),
                    reason2 = input.nullableString(),
                    reason4 = input.readUnsignedByte(),
                )
            )
        }
        if (input.read() != -1) throw IOException("Trailing NSBD data")
    }

    private fun DataInputStream.nullableString(): String? {
        val size = readUnsignedShort()
        // 0xffff means null, so real strings are at most 65534 bytes; a length of 0 gives an empty
        // string.
        if (size == 0xffff) return null
        val bytes = ByteArray(size).also(::readFully)
        return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    }

    private fun DataInputStream.requiredString(): String =
        nullableString()?.takeIf { it.isNotEmpty() } ?: throw IOException("Missing NSBD identity")

    private fun DataInputStream.nullableByte(): Int? = readUnsignedByte().takeIf { it != 0xff }

    /**
     * 0xffffffff becomes 4294967295L rather than -1.
     */
    private fun DataInputStream.unsignedInt(): Long = readInt().toLong() and 0xffff_ffffL

    /**
     * Zero means no time; otherwise seconds times 1000 feed Date, e.g. 86400 formats as 1970-01-02
     * 03:00:00.
     */
    private fun DataInputStream.timestamp(format: SimpleDateFormat): String? =
        unsignedInt().takeIf { it != 0L }?.let { format.format(Date(it * 1000)) }
}
