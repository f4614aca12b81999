/*
 * Maps wire strings to delivery states.
 */
package com.bravilia.aa.nativeapp

enum class ChatDelivery(val wire: String) {
    Sending("sending"),
    Sent("sent"),
    Delivered("delivered"),
    Read("read"),
    Failed("failed");

    companion object {
        /**
         * Null or unknown strings give Sent.
         */
        fun read(wire: String?): ChatDelivery = entries.firstOrNull { it.wire == wire } ?: Sent
    }
}
