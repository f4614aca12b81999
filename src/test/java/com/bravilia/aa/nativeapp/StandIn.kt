package com.bravilia.aa.nativeapp

import java.io.IOException
import java.net.Socket
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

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

/** Days since the seed's day (State.SEED_DAY in stubs/server): the stand-in moves the seed's dates by as many at start. */
private val seedShift = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 17), LocalDate.now(ZoneId.of("Europe/Moscow")))
private val dotted = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** [text] with each seed date in it (2026-12-15 or 15.12.2026) as the stand-in serves it today. */
fun seeded(text: String): String = Regex("""\d{4}-\d{2}-\d{2}|\d{2}\.\d{2}\.\d{4}""").replace(text) {
    if ('.' in it.value) LocalDate.parse(it.value, dotted).plusDays(seedShift).format(dotted)
    else LocalDate.parse(it.value).plusDays(seedShift).toString()
}
