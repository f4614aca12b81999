/*
 * Parses a sync response into row maps and hands each row to a callback as soon as it is decoded,
 * without collecting them first. read removes up to three gzip layers, picks the legacy tagged
 * format or the columnar format from the first decoded byte, and requires the stream to end right
 * after the last row. Both formats store multi-byte numbers little-endian, so DataInputStream
 * reads are byte-reversed. Every length or count passes through checkedCount before anything is
 * allocated.
 */
package com.bravilia.aa.nativeapp.sync

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream

/** Streaming parser for the optionally gzip-wrapped BDC or DCBF binary sync formats. */
object BinaryRows {
    const val MAX_STRING_BYTES: Int = 16 * 1024 * 1024
    private const val MAX_ROWS = 2_000_000
    /**
     * Each nested list or object adds one level, so deeply nested input fails with IOException
     * instead of overflowing the stack.
     */
    private const val MAX_DEPTH = 64

    fun read(source: InputStream, accept: (Map<String, Any?>) -> Unit) {
        // use closes the caller's stream even when parsing throws.
        source.use { raw ->
            uncompress(BufferedInputStream(raw)).use { decoded ->
                val input = DataInputStream(decoded)
                // An empty stream fails here with EOFException; leading bytes that start HTML or
                // JSON text get a specific message.
                when (val format = input.readUnsignedByte()) {
                    0x01 -> readLegacy(input, accept)
                    0x44 -> readColumnar(input, accept)
                    0x3c -> throw IOException("Received HTML instead of binary sync data")
                    0x22, 0x30 -> throw IOException("Received a JSON response instead of binary sync data")
                    0x5b, 0x7b -> throw IOException("Received a JSON response instead of binary sync data")
                    else -> throw IOException("Unsupported binary sync format: $format")
                }
                // Leftover bytes fail the whole read, but rows already passed to accept stay
                // delivered.
                if (input.read() != -1) throw IOException("Trailing binary sync data")
            }
        }
    }

    private fun uncompress(input: BufferedInputStream, layers: Int = 0): BufferedInputStream {
        // mark and reset peek two bytes without consuming them, so the returned stream still
        // starts at the gzip header or format byte.
        input.mark(2)
        val first = input.read()
        val second = input.read()
        input.reset()
        return if (first == 0x1f && second == 0x8b) {
            // layers counts the layers already removed, so a fourth nested layer is rejected.
            if (layers == 3) throw IOException("Binary sync response exceeds 3 gzip layers")
            uncompress(BufferedInputStream(GZIPInputStream(input)), layers + 1)
        } else input
    }

    private fun readLegacy(input: DataInputStream, accept: (Map<String, Any?>) -> Unit) {
        // Layout is a tag-9 array header, a row count, then one tag-10 object per row.
        if (input.readUnsignedByte() != 0x09) throw IOException("Expected a BDC row array")
        repeat(checkedCount(readLength(input), MAX_ROWS)) {
            if (input.readUnsignedByte() != 0x0a) throw IOException("Expected a BDC row object")
            accept(legacyObject(input, depth = 1))
        }
    }

    // Length takes 1, 2 or 4 bytes, chosen by the top bits of the first byte.
    private fun readLength(input: DataInputStream): Int {
        val first = input.readUnsignedByte()
        // Example: 0x85 then 0x10 gives ((0x85 and 0x3f) shl 8) or 0x10 = 0x0510 = 1296. The
        // 4-byte form tops out at 0x3fffffff, so the result is never negative, and unlike other
        // numbers it is big-endian.
        return when {
            first < 0x80 -> first
            first < 0xc0 -> ((first and 0x3f) shl 8) or input.readUnsignedByte()
            else -> ((first and 0x3f) shl 24) or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
        }
    }

    private fun legacyObject(input: DataInputStream, depth: Int): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        // Keys must be tag-8 strings; a repeated key overwrites the earlier value but keeps its
        // first position in the LinkedHashMap.
        repeat(checkedCount(readLength(input), MAX_ROWS)) {
            if (input.readUnsignedByte() != 0x08) throw IOException("Expected a BDC string key")
            result[readString(input, readLength(input))] = readLegacyValue(input, depth)
        }
        return result
    }

    private fun readLegacyValue(input: DataInputStream, depth: Int): Any? {
        if (depth > MAX_DEPTH) throw IOException("BDC nesting exceeds $MAX_DEPTH levels")
        return when (val tag = input.readUnsignedByte()) {
            0 -> null
            1 -> false
            2 -> true
            3 -> input.readByte().toInt()
            // Tags 3 to 5 give Int; tag 6 widens a float to Double, so every fractional value
            // comes out as Double.
            4 -> java.lang.Short.reverseBytes(input.readShort()).toInt()
            5 -> readInt(input)
            6 -> Float.fromBits(readInt(input)).toDouble()
            7 -> Double.fromBits(readLong(input))
            8 -> readString(input, readLength(input))
            // An empty count yields an empty list; nested containers recurse with depth + 1.
            9 -> List(checkedCount(readLength(input), MAX_ROWS)) { readLegacyValue(input, depth + 1) }
            10 -> legacyObject(input, depth + 1)
            else -> throw IOException("Invalid BDC value tag: $tag")
        }
    }

    private fun readColumnar(input: DataInputStream, accept: (Map<String, Any?>) -> Unit) {
        val magic = ByteArray(3).also(input::readFully)
        if (!magic.contentEquals("CBF".encodeToByteArray())) throw IOException("Invalid DCBF magic")
        when (val version = input.readUnsignedByte()) {
            1 -> Unit
            else -> throw IOException("Unsupported DCBF version: $version")
        }
        // Masking with 0xffff keeps 16-bit counts and name lengths unsigned, so 0xffff reads as
        // 65535, not -1.
        val columnCount = java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xffff
        val names = List(columnCount) {
            val length = java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xffff
            readString(input, length)
        }
        repeat(checkedCount(readInt(input), MAX_ROWS)) {
            val row = LinkedHashMap<String, Any?>(names.size)
            for (name in names) {
                // A tag-0 value leaves the column out of the row instead of storing null; with
                // duplicate names the later value wins.
                when (val value = readColumnarValue(input)) {
                    null -> Unit
                    else -> row[name] = value
                }
            }
            accept(row)
        }
    }

    private fun readColumnarValue(input: DataInputStream): Any? = when (val tag = input.readUnsignedByte()) {
        0 -> null
        // Tag 1 is an empty string with no length bytes; tag 2 carries a 32-bit little-endian
        // length.
        1 -> ""
        2 -> readString(input, readInt(input))
        3 -> readInt(input)
        4 -> readLong(input)
        5 -> Double.fromBits(readLong(input))
        6 -> true
        7 -> false
        else -> throw IOException("Invalid DCBF value tag: $tag")
    }

    private fun readString(input: DataInputStream, size: Int): String {
        val bytes = ByteArray(checkedCount(size, MAX_STRING_BYTES))
        input.readFully(bytes)
        // A new decoder reports malformed UTF-8 as CharacterCodingException, an IOException,
        // instead of substituting replacement characters.
        return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    }

    private fun checkedCount(value: Int, max: Int): Int =
        if (value in 0..max) value else throw IOException("Sync value length or count outside 0..$max")

    /**
     * Example: bytes 01 00 00 00 read big-endian as 0x01000000 and reverse to 1.
     */
    private fun readInt(input: DataInputStream): Int = java.lang.Integer.reverseBytes(input.readInt())
    private fun readLong(input: DataInputStream): Long = java.lang.Long.reverseBytes(input.readLong())
}
