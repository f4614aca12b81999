package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The session glue: a saved session started while the server is away opens offline, and reopens online by itself when it is back. */
@RunWith(AndroidJUnit4::class)
class OfflineRecoveryTest : SignInFlow() {
    private fun home() = model.mutableScreen.value as? SessionScreen.Home

    @Test
    fun offlineStartReconnectsWhenTheServerIsBack() {
        assertTrue(signIn("demo_seller", "demo-pass") is SessionScreen.Home)
        app.close()
        URL("${BuildConfig.PHP_API_BASE_URL.trimEnd('/')}/index.php?route=standin/outage&seconds=20").openStream().close()
        val back = System.currentTimeMillis() + 20_000
        Thread.sleep(600)
        start()
        compose.waitUntil(20_000) { idled { home()?.let { it.offline && !it.isBusy } == true } }
        Thread.sleep((back - System.currentTimeMillis() + 500).coerceAtLeast(0))
        // The watcher's retries wait 1, 2, 4, then 5 s between attempts.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            idled { home()?.offline == false }
        }
    }
}
