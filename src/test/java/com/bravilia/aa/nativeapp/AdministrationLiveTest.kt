package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in. Technical works and emergency broadcasts go over the
 * account socket with the signed chat session, which sign-in hands out only at
 * https://platform.example (AuthApi.supportsSignedChatSession); elsewhere the code refuses the switch.
 */
@RunWith(AndroidJUnit4::class)
class AdministrationLiveTest {
    private fun admin(model: SessionViewModel) = model.mutableScreen.value as? SessionScreen.MaintenanceAdmin

    @Test
    fun rootSwitchesOwnStoreAndBack() {
        val root = signedInModel("demo_root")
        root.openMaintenanceAdministration()
        until(root) { admin(it)?.ownRole?.stores?.isNotEmpty() == true }
        root.chooseOwnStore("S02")
        root.applyOwnRole()
        until(root) { admin(it)?.home?.session?.profile?.storeCode == "S02" && admin(it)?.ownRole?.stores?.isNotEmpty() == true }
        assertEquals("S02", admin(root)!!.ownRole!!.store)
        root.resetOwnRole()
        until(root) { admin(it)?.let { s -> s.home.session.profile.storeCode == null && s.ownRole?.saving == false } == true }
        assertEquals("root", admin(root)!!.home.session.profile.role)
    }

    @Test
    fun maintenanceReachesOthersAndBroadcastsAreAcknowledged() {
        val manager = signedInModel("demo_manager")
        val root = signedInModel("demo_root")
        root.openMaintenanceAdministration()
        until(root) { admin(it)?.active == false && admin(it)?.loading == false }
        root.setMaintenanceDraft("  Back at 18:00 ")
        root.saveMaintenance(true)
        if (!root.api.supportsSignedChatSession) {
            until(root) { admin(it)?.failed == true && admin(it)?.saving == false }
            assertTrue(manager.maintenance.value == null)
            return
        }
        until(root) { admin(it)?.active == true && admin(it)?.saving == false }
        until(manager) { it.maintenance.value?.message == "Back at 18:00" }
        root.saveMaintenance(false)
        until(manager) { it.maintenance.value == null }

        val session = root.mutableScreen.value.accountHome!!.session
        val broadcasts = root.emergencyAdministration(session)!!
        assertTrue(runBlocking { broadcasts.save(null, "Gas leak", "Leave the building") })
        until(manager) { it.emergencyInboxState.value?.broadcasts?.firstOrNull()?.title == "Gas leak" }
        manager.acknowledgeEmergency(manager.emergencyInboxState.value!!.broadcasts.first().id)
        until(manager) { it.emergencyInboxState.value?.broadcasts?.isEmpty() == true }
        val sent = runBlocking { broadcasts.list() }!!.first { it.title == "Gas leak" }
        assertEquals(1, sent.readCount)
        assertEquals(listOf("Maria Manager"), runBlocking { broadcasts.readers(sent.id) }!!.map { it.name })
        assertTrue(runBlocking { broadcasts.toggle(sent) } && runBlocking { broadcasts.delete(sent.id) })
        assertTrue(runBlocking { broadcasts.list() }!!.none { it.id == sent.id })
    }
}
