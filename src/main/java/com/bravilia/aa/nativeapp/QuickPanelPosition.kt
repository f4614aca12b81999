/*
 * Converts a panel position (x, y and an edge) to and from a stored preference string. decode
 * accepts a JSON array, or a Base64 Java-serialized list after the flutterList prefix, and returns
 * null instead of throwing on any bad input. encode writes a plain JSON array with no prefix,
 * which decode reads through its last branch. legacy builds a position from two untyped numbers
 * and leaves the edge null.
 */
package com.bravilia.aa.nativeapp

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import org.json.JSONArray
import kotlin.math.abs

data class QuickPanelPosition(
    val x: Float,
    val y: Float,
    val edge: QuickPanelEdge? = QuickPanelEdge.Free,
) {
    companion object {
        private const val flutterList = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
        const val preference = "draggable_panel_position"

        fun decode(value: String?): QuickPanelPosition? {
            // Over-long values are rejected before any parsing.
            if (value == null || value.length > 1024) {
                return null
            }
            // A value with the bare prefix holds a Base64 Java-serialized list; with the
            // prefix followed by `!`, or without the prefix, it holds a JSON array.
            val values = try {
                // This check must come before the bare-prefix check, because "$flutterList!" also
                // starts with flutterList; otherwise JSON text would be handed to the Base64
                // decoder.
                if (value.startsWith("$flutterList!")) {
                    JSONArray(value.removePrefix("$flutterList!")).let { array ->
                        List(array.length(), array::opt)
                    }
                }
                else if (value.startsWith(flutterList)) {
                    val bytes = Base64.decode(value.removePrefix(flutterList), Base64.DEFAULT)
                    // Only plain lists of strings may be deserialized.
                    val input = object : ObjectInputStream(ByteArrayInputStream(bytes)) {
                        override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                            // Any class outside this set makes the stream throw
                            // InvalidClassException, which the catch below turns into a null
                            // result.
                            if (desc.name !in setOf(
                                    "java.util.ArrayList",
                                    "java.util.Arrays\$ArrayList",
                                    "java.lang.String",
                                    "[Ljava.lang.String;",
                                )
                            ) {
                                throw InvalidClassException(desc.name)
                            }
                            return super.resolveClass(desc)
                        }

                        override fun resolveProxyClass(interfaces: Array<String>): Class<*> =
                            throw InvalidClassException("Proxy in panel preferences")
                    }
                    input.use {
                        // Any object that is not a List gives null, which makes decode return
                        // null.
                        it.readObject() as? List<*>
                    }
                } else {
                    JSONArray(value).let { array -> List(array.length(), array::opt) }
                }
            } catch (e: Throwable) {
                null
            } ?: return null
            if (values.size != 3) {
                return null
            }
            // Coordinates must be strings: "12.5" gives 12.5f, but a JSON number comes back from
            // opt as a Number, not a String, and gives null.
            val x = (values[0] as? String)?.toFloatOrNull()
            val y = (values[1] as? String)?.toFloatOrNull()
            // An unknown or missing edge falls back to Free below instead of rejecting the value.
            val edge = QuickPanelEdge.entries.firstOrNull { it.saved == values[2] }
            // The abs check rejects infinities ("Infinity" parses) and NaN, because any comparison
            // with NaN is false.
            return if (x != null && y != null && abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) {
                QuickPanelPosition(x, y, edge ?: QuickPanelEdge.Free)
            }
            else {
                null
            }
        }

        /**
         * Unlike decode, this keeps the edge null.
         */
        fun legacy(x: Any?, y: Any?): QuickPanelPosition? =
            if (x is Number && y is Number &&
                abs(x.toFloat()) <= Float.MAX_VALUE && abs(y.toFloat()) <= Float.MAX_VALUE
            ) QuickPanelPosition(x.toFloat(), y.toFloat(), null) else null
    }

    /**
     * A null edge is stored as Free's saved value, and 12.5f is written as "12.5".
     */
    fun encode(): String = JSONArray(listOf(x.toString(), y.toString(), (edge ?: QuickPanelEdge.Free).saved))
        .toString()
}
