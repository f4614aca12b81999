package com.bravilia.aa.nativeapp

import java.io.IOException
import java.net.Socket

/** The stand-in server (stubs/server) starts beside the tests (pom.xml); its first start makes its certificate. */
object StandIn {
    fun await() {
        repeat(120) {
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (_: IOException) {
                Thread.sleep(500)
            }
        }
    }
}
