package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Job A7.13 against the stand-in: the organization root loads the culinary settings and the roles'
 * rights, and saves an edit: org nash's on production.example only, elsewhere the code's refusal.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryAdministrationTest {
    private fun await(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out")
    }

    private fun administration(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.CulinaryAdministration

    @Test
    fun rootLoadsSettingsAndRightsAndSavesWhereTheCodeAllows() {
        StandIn.await()
        val model = SessionViewModel(ApplicationProvider.getApplicationContext())
        await { model.mutableScreen.value is SessionScreen.SignIn }
        model.signIn("nash_root", "nash-pass")
        await { model.mutableScreen.value is SessionScreen.Home }
        model.openCulinaryAdministration()
        await { administration(model).settings != null }
        assertEquals("09", administration(model).input[CulinaryControlField.Morning])
        val session = administration(model).home.session
        val roles = runBlocking { model.readCulinaryRoleAccess(session) }
        assertEquals(listOf("director", "manager", "admin", "chef", "sousChef", "seller"), roles.map { it.role })

        model.changeCulinaryControl(CulinaryControlField.HistoryDays, "5")
        model.saveCulinaryAdministration()
        await { !administration(model).saving }
        val after = administration(model)
        if (model.canManageCulinaryConfiguration(session)) {
            assertEquals(null to true, after.error to after.saved)
            assertEquals("5", after.settings!!.input[CulinaryControlField.HistoryDays])
        } else {
            assertEquals(R.string.access_denied to false, after.error to after.saved)
            assertEquals("5", after.input[CulinaryControlField.HistoryDays])
        }
    }
}
