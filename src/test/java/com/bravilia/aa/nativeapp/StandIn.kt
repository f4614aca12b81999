package com.bravilia.aa.nativeapp

import java.io.IOException
import java.net.Socket

/** The stand-in server (stubs/server) starts beside the tests (pom.xml) at standin.address; its first start makes its certificate. */
object StandIn {
    fun await() {
        repeat(120) {
            try {
                Socket(System.getProperty("standin.address", "127.0.0.1"), 443).close()
                return
            } catch (_: IOException) {
                Thread.sleep(500)
            }
        }
    }
}

/**
 * Robolectric's main looper is paused: what the network threads post back runs only when the test
 * idles it. Compose's waitUntil advances frames only, so each check idles the looper first.
 */
fun idled(condition: () -> Boolean): Boolean {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    return condition()
}

/** Idles the main looper until [done] holds; fails after 30 s. */
fun awaitIdled(done: () -> Boolean) {
    repeat(600) {
        if (idled(done)) return
        Thread.sleep(50)
    }
    error("timed out")
}
