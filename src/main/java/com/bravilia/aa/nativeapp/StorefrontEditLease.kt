package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The socket behind an edit lock on a storefront report. [release] sends the
 * unlock once and closes the socket.
 */
class StorefrontEditLease internal constructor(
    private val socket: Socket,
    private val address: JSONObject,
) {
    private val released = AtomicBoolean()

    fun release() {
        // Only the first call, on any thread, unlocks and closes.
        if (!released.compareAndSet(false, true)) return
        if (socket.connected()) socket.emit("storefront:unlock", address)
        // Listeners are removed before disconnecting, so none fire after release.
        socket.off()
        socket.disconnect()
    }
}
